package com.lanvilio.chinapay.other;

/**
 * The owner that KeyValue, OrderDetail and ResultHolder keep a reference to; it holds no data.
 */
public class Session {
}
