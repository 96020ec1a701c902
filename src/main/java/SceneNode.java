import javax.microedition.lcdui.Graphics;

/**
 * 场景节点抽象基类
 * 场景中可绘制对象的基类
 */
public abstract class SceneNode {
	// ==================== 位置 ====================
	/** 世界坐标 */
	public short x, y, z;

	// ==================== 渲染关键属性 ====================
	/** 是否可见 */
	public boolean visible = true;

	// ==================== 状态属性 ====================
	public boolean dead;      // 是否被销毁
	public byte state;        // 节点状态
	public short tag;          // 标签ID

	// ==================== 构造函数 ====================
	public SceneNode() {
	}

	/**
	 * 设置节点位置
	 */
	public void setPosition(int nx, int ny) {
		// Coordinates are truncated to short, so values outside -32768..32767 wrap.
		this.x = (short)nx;
		this.y = (short)ny;
	}

	/**
	 * 绘制节点
	 */
	public abstract void paint(Graphics g);

	/**
	 * 后续阶段绘制
	 */
	public abstract void paintLate(Graphics g);

	/**
	 * 获取碰撞边界
	 */
	public abstract short[] getBounds();

	/**
	 * 按序动作帧信息获取帧区域
	 * @param index 序列动作帧索引
	 */
	public abstract short[] getFrameRect(int index);
}
