/*
 * Keeps an exactly sized array of scene nodes that grows by one on each add and shrinks by one for
 * each dead node removed. It paints the visible nodes shifted by a call-time origin minus a stored
 * offset.
 */
import javax.microedition.lcdui.Graphics;

/**
 * 精灵组类
 * 场景节点的容器，按偏移绘制节点集合。
 */
public final class SpriteGroup {
	/** 精灵节点数组 */
	public SceneNode[] items;
	/** X轴绘制偏移 */
	private short offsetX;
	/** Y轴绘制偏移 */
	private short offsetY;

	// ==================== 核心方法 ====================

	/**
	 * 添加精灵节点到集合
	 * @param node 要添加的场景节点
	 */
	public final void add(SceneNode node) {
		if (this.items == null) {
			this.items = new SceneNode[1];
		} else {
			SceneNode[] newList = new SceneNode[this.items.length + 1];
			System.arraycopy(this.items, 0, newList, 0, this.items.length);
			this.items = newList;
		}
		// Nodes stay in insertion order, which is also paint order, and the same node can be added
		// twice.
		this.items[this.items.length - 1] = node;
	}

	/**
	 * 从集合中移除指定节点
	 * @param node 要移除的场景节点
	 */
	private void remove(SceneNode node) {
		if (items == null) return;

		boolean found = false;
		for (int i = 0; items != null && i < items.length; i++) {
			SceneNode current = items[i];
			// After the match, each later slot takes its successor, closing the gap; the shorter
			// copy below then drops the last slot.
			if (found) {
				if (i < items.length - 1) {
					items[i] = items[i + 1];
				}
			} else if (current == node) {
				found = true;
				if (i < items.length - 1) {
					items[i] = items[i + 1];
				}
			}
		}

		if (found) {
			if (items.length <= 1) {
				items = null;
				return;
			}
			SceneNode[] newList = new SceneNode[items.length - 1];
			System.arraycopy(items, 0, newList, 0, items.length - 1);
			items = newList;
		}
	}

	/**
	 * 移除集合中所有已死亡的节点
	 */
	public final void removeDead() {
		if (items == null) return;
		// Walking from the end lets remove shift later entries without skipping any earlier node
		// still to be checked.
		for (int i = items.length - 1; i >= 0; i--) {
			if (items[i].dead) {
				remove(items[i]);
			}
		}
	}

	/** 绘制所有可见节点到指定位置
	 * @param g 图形上下文
	 * @param x X轴绘制原点
	 * @param y Y轴绘制原点
	 */
	public final void paintAt(Graphics g, int x, int y) {
		if (items == null) return;
		g.translate(x - offsetX, y - offsetY);
		for (int i = 0; items != null && i < items.length; i++) {
			SceneNode node;
			// A null slot stops painting for all later nodes.
			if (items[i] == null) break;
			if ((node = items[i]).visible) node.paint(g);
		}
		// Undoes the earlier translate, so the caller's Graphics origin is unchanged after
		// painting.
		g.translate(-(x - offsetX), -(y - offsetY));
	}

	/**
	 * 设置绘制偏移量
	 * @param x X轴偏移量
	 * @param y Y轴偏移量
	 */
	public final void setOffset(int x, int y) {
		this.offsetX = (short)x;
		this.offsetY = (short)y;
	}
}
