// Stand-in for the Xiaomi statistics SDK's HttpEvent: a recorded HTTP request (the stand-in records none).
package com.xiaomi.mistatistic.sdk.data;

public class HttpEvent {
}
