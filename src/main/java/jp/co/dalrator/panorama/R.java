package jp.co.dalrator.panorama;

public final class R
{
    private R()
    {}
}
