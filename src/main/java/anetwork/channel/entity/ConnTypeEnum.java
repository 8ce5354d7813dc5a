/*
 * Enumerates two connection kinds, HTTP and SPDY, in that ordinal order.
 */
package anetwork.channel.entity;

/**
 * 连接类型
 */
public enum ConnTypeEnum {
    HTTP, SPDY
}
