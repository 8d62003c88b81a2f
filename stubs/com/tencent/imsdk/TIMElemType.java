// Stand-in for the Tencent IM SDK's TIMElemType.
package com.tencent.imsdk;

public enum TIMElemType {
    Text, Image, Sound, Custom
}
