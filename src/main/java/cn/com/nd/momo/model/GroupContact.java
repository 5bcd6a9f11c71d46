package cn.com.nd.momo.model;

import cn.com.nd.momo.api.types.Contact;

/**
 * A member of a group or activity.
 */
public class GroupContact extends Contact {
	/** 0 unconfirmed, 1 joins, 2 does not join, 3 interested. */
	private int applyType;
	/** Above 1 shows a grade icon; managers get 2. */
	private int grade;

	public int getApplyType() { return applyType; }
	public void setApplyType(int applyType) { this.applyType = applyType; }
	public int getGrade() { return grade; }
	public void setGrade(int grade) { this.grade = grade; }
}
