/*
 * Shows one image loaded from a resource path, sized to the image, and reports success or failure
 * through the element's callbacks. whenDownloaded is shared with GifObject and Weather to defer
 * loading until a file is local.
 */
package com.engine.openglesengine.display;

import com.engine.openglesengine.base.GlobalData;
import com.engine.openglesengine.base.JSCallback;
import com.engine.openglesengine.base.TextureInfo;
import com.engine.openglesengine.tool.FileUtil;
import com.engine.openglesengine.tool.TextureUtil;

import org.json.JSONObject;

// 图片精灵：从资源路径（或assets）加载一张图，大小取图片大小
public class Sprite extends DisplayObject {
    private String path = "";

    public Sprite() {
    }

    /**
     * Loads at once when the file is already local (an empty path counts as local), otherwise
     * after the download; if load runs again before the download ends, the latest path wins.
     */
    public void load(String path) {
        this.path = path;
        whenDownloaded(this, path, new Runnable() {
            @Override
            public void run() {
                showImage();
            }
        });
    }

    // 替换贴图并按图片大小刷新；有路径却加载失败时报告失败，空路径不回调。新贴图先取再释放旧的（同Button）
    private void showImage() {
        TextureInfo info = TextureUtil.getInstance().addTextureMap(path);
        TextureUtil.getInstance().deleteTexture(texture);
        texture = info;
        if (texture != null)
            setSize(texture.width, texture.height);
        else
            setSize(0, 0);
        setMirrorType(mirrorType);
        if (texture != null)
            successCallback();
        else if (path.length() > 0)
            failCallback();
    }

    // 资源已在本地时直接执行，否则下载完成（进度为1）后执行；对象已销毁则不执行
    static void whenDownloaded(final DisplayObject obj, String path, final Runnable load) {
        // An empty path runs the load immediately.
        if (path.length() <= 0 || FileUtil.getInstance().checkResDownloaded(path)) {
            load.run();
            return;
        }
        GlobalData.downloadRes(new String[]{path}, new JSCallback() {
            @Override
            public void callback(JSONObject jsonObject) {
                // A callback without process counts as complete; the load runs only for progress
                // 1, and not for a destroyed object.
                if (!obj.isDestroyed && jsonObject.optDouble("process", 1) == 1)
                    load.run();
            }
        }, 1);
    }
}
