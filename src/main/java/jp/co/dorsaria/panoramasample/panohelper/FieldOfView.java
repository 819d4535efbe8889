package jp.co.dorsaria.panoramasample.panohelper;

/**
 * 視野角を表すクラス。
 * 内容は、水平・垂直方向の角度(phi, theta)、回転角(roll)、幅・高さ、及び向きを表すクォータニオン。
 *
 */
public class FieldOfView {
	public float phi;
	public float theta;
	public float roll;
	public float width;
	public float height;

	public float quaternionX;
	public float quaternionY;
	public float quaternionZ;
	public float quaternionW;
	
	/**
	 * コンストラクタ。
	 */
	public FieldOfView() {
		// The quaternion fields are not set here, so they start at 0 rather than at the identity
		// (w = 1).
		phi = 0.0f;
		theta = 0.0f;
		roll = 0.0f;
		width = 0.0f;
		height = 0.0f;
	}

	/**
	 * 各メンバ変数に指定の値をセットする
	 * @param phi			水平角度
	 * @param theta			垂直角度
	 * @param roll			角度
	 * @param width			横幅
	 * @param height		縦幅
	 */
	public void update(float phi, float theta, float roll, float width, float height) {
		this.phi = phi;
		this.theta = theta;
		this.roll = roll;
		this.width = width;
		this.height = height;
	}

	/**
	 * q must hold at least 4 values in x, y, z, w order. A shorter array throws
	 * ArrayIndexOutOfBoundsException part way through, leaving some fields updated.
	 */
	public void updateQuaternion(float[] q) {
		this.quaternionX = q[0];
		this.quaternionY = q[1];
		this.quaternionZ = q[2];
		this.quaternionW = q[3];
	}
}
