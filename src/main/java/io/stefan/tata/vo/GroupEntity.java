/*
 * Holds a group id, a count and a list of child AVObjects. The count is kept apart from the list,
 * so it can differ from getChildrenCount. Child reads treat a null list as empty, and add or
 * remove do nothing on it, so setChilds must come first.
 */
package io.stefan.tata.vo;

import com.avos.avoscloud.AVObject;

import java.util.List;

/**
 * 分组实体类
 */
public class GroupEntity {
	private String groupId;
	/**
	 * 分组数量
	 */
	private int count;

	private AVObject group;

	/**
	 * 子集
	 */
	private List<AVObject> childs;

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}
	/**
	 * Adds a signed delta, so a count of 3 with change -1 becomes 2.
	 */
	public void changeCount(int change){
		this.count+= change;
	}

	public List<AVObject> getChilds() {
		return childs;
	}

	public void setChilds(List<AVObject> childs) {
		this.childs = childs;
	}

	public int getChildrenCount() {
		if (childs == null || childs.isEmpty()) {
			return 0;
		}
		return childs.size();
	}

	public Object getChild(int childPosition) {
		if (childs == null || childs.isEmpty()) {
			return null;
		}
		return childs.get(childPosition);
	}

	public void addChild(AVObject avObject) {
		if (childs != null) {
			childs.add(avObject);
		}
	}

	public void removeChild(int childPosition) {
		if (childs != null) {
			childs.remove(childPosition);
		}
	}
	public void removeChild(AVObject avObject){
		if(childs!=null){
			childs.remove(avObject);
		}
	}
}
