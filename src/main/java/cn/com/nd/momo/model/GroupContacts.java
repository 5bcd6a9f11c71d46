package cn.com.nd.momo.model;

/**
 * 群组联系人数据结构
 * 
 */
public class GroupContacts {
}
