/*
 * Single-method interface; implementers receive an int through drawObject.
 */
package jp.co.dalrator.panorama;

public interface PanoNwClient_UnityRendererHelper
{
    public void drawObject(int iObjectNum);
}
