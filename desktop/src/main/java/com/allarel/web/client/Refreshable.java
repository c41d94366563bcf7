/*
 * Single-method contract that lets callers ask an implementing component to refresh.
 */
package com.allarel.web.client;

/**
 * 此接口表示一个刷新接口。
 *
 */
public interface Refreshable {

    void refresh();
}
