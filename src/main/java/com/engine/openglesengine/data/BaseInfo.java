package com.engine.openglesengine.data;

// 元素位置与缩放：在绘制空间（游戏或FBO）中的左上角和累计缩放，或脚本设置的原始值
public class BaseInfo {
    public float x = 0;
    public float y = 0;
    public float zoomX = 1;
    public float zoomY = 1;
}
