/*
 * Kinds of action on a connection: create, send, receive and disconnect.
 */
package com.js.wifilight.common;

public enum ActionEnum {
	CREATE, SEND, RECV, DISCONNECT;
}
