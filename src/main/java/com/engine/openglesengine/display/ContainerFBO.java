package com.engine.openglesengine.display;

import android.opengl.GLES20;

import com.engine.openglesengine.base.TextureInfo;
import com.engine.openglesengine.data.BaseInfo;
import com.engine.openglesengine.tool.TextureUtil;

// FBO容器：子元素先画到w*h的离屏贴图上，再把贴图当作自身画出
public class ContainerFBO extends Container {
    private final BaseInfo fboOrigin = new BaseInfo();

    public ContainerFBO(int w, int h) {
        // Same as Spine: the texture is drawn as this object's texture and the FBO made from it is
        // the children's target.
        int tex = TextureUtil.getInstance().createTexture();
        texture = TextureInfo.createTextureInfo(tex, w, h);
        createFBOInfo(tex, w, h);
        setSize(w, h);
        setMirrorType(mirrorType);
    }

    // 子元素在FBO贴图的坐标系中，原点为贴图左上角加偏移
    @Override
    BaseInfo getChildOrigin() {
        fboOrigin.x = offsetX;
        fboOrigin.y = offsetY;
        return fboOrigin;
    }

    @Override
    public void setMirrorType(int type) {
        // FBO content is stored bottom row first, so the base class gets the type shifted by 2, as
        // Spine does for its FBO.
        super.setMirrorType((type + 2) % 4);
        mirrorType = type;
    }

    @Override
    public void draw() {
        if (!isVisible() || opacity <= 0)
            return;
        TextureInfo fbo = getFBOInfo();
        // 清空FBO，子元素绘制时各自绑定它
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fbo.ID);
        GLES20.glViewport(0, 0, fbo.width, fbo.height);
        GLES20.glClearColor(0, 0, 0, 0);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        drawChildren();
        // Children leave framebuffer 0 bound; a capture in progress is the target again.
        TextureUtil.getInstance().bindTarget();
        super.draw();
    }
}
