/*
 * Image button that shows one texture at rest and another while touched, with a TextField label
 * centered on top. load records the two image paths and the text, downloads any images that are
 * missing, and then loadTexture swaps in the new textures, sizes the button and fires the success
 * or fail callback. On each update the texture is chosen from the touch state and the shared
 * GlobalData.hasButtonActive flag. A button takes its active image only while that flag is unset,
 * and it sets the flag when it does. The label is re-centered whenever the button's vertices
 * change or an action is running.
 */
package com.engine.openglesengine.display;

import com.engine.openglesengine.base.GlobalData;
import com.engine.openglesengine.base.JSCallback;
import com.engine.openglesengine.base.TextureInfo;
import com.engine.openglesengine.font.Font;
import com.engine.openglesengine.tool.FileUtil;
import com.engine.openglesengine.tool.TextureUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class Button extends Sprite {
    private TextureInfo commonTextureInfo = null;
    private TextureInfo activeTextureInfo = null;
    /**
     * The paths and text start empty rather than null, so the equals comparisons in load work on
     * the first call.
     */
    private String _commonPath = "";
    private String _activePath = "";
    private String _showText = "";
    /**
     * Created in the constructor and set to null only by destroy. Every text setter checks for
     * null, so calls made after destroy are ignored.
     */
    private TextField _text;

    public Button(boolean useBitmapFont) {
        this(useBitmapFont, false);
    }
    public Button(boolean useBitmapFont, boolean enableFontControl) {
        _text = new TextField(useBitmapFont, enableFontControl);
    }

    /**
     * The new textures are acquired before the old ones are released. A path with no usable image
     * yields null.
     */
    private void loadTexture() {
        TextureInfo tempCommonInfo;
        TextureInfo tempActiveInfo;
        tempCommonInfo = TextureUtil.getInstance().addTextureMap(_commonPath);
        tempActiveInfo = TextureUtil.getInstance().addTextureMap(_activePath);
        if (commonTextureInfo != null) {
            TextureUtil.getInstance().deleteTexture(commonTextureInfo);
        }
        if (activeTextureInfo != null) {
            TextureUtil.getInstance().deleteTexture(activeTextureInfo);
        }
        commonTextureInfo = tempCommonInfo;
        activeTextureInfo = tempActiveInfo;

        setTexture(commonTextureInfo);
        // Size priority: an explicit target size wins, then the rest texture's own size, then
        // zero. For example, a 120x40 image with no target size gives a 120x40 button.
        if (_targetWidth > 0 && _targetHeight > 0) {
            setSize(_targetWidth, _targetHeight);
        } else if (commonTextureInfo != null) {
            setSize(commonTextureInfo.width, commonTextureInfo.height);
        } else {
            setSize(0, 0);
        }
        // Mirroring is reapplied and the vertices rebuilt so that the new texture and size take
        // effect on the next draw.
        setMirrorType(mirrorType);
        forceRefreshVertex();

        // Success fires if either texture loaded. Failure fires only when a nonempty path produced
        // no texture. With both paths empty, neither callback fires.
        if (commonTextureInfo != null || activeTextureInfo != null) {
            successCallback();
        } else if ((commonTextureInfo == null && _commonPath.length() > 0) ||
                (activeTextureInfo == null && _activePath.length() > 0)) {
            failCallback();
        }
    }

    /**
     * Centers the label. For example, a 200-wide button with an 80-wide label gives an offset of
     * 60 from this.x; integer division drops the odd half pixel. Nothing happens without a texture
     * or with empty text.
     */
    private void updateTextPosition() {
        if ((texture != null) && ((_showText != null) && (_showText.length() > 0))) {
            int[] wh = _text.getTextSize();
            int uWidth = (getWidth() - wh[0]) / 2;
            int uHeight = (getHeight() - wh[1]) / 2;
            _text.setPosition(uWidth + this.x, uHeight + this.y);
        }
    }

    @Override
    public void destroy() {
        // texture is cleared before the parent's destroy runs. The two textures it can point to
        // are deleted explicitly below.
        texture = null;
        super.destroy();
        if (_text != null) {
            _text.destroy();
            _text = null;
        }
        if (commonTextureInfo != null) {
            TextureUtil.getInstance().deleteTexture(commonTextureInfo);
            commonTextureInfo = null;
        }
        if (activeTextureInfo != null) {
            TextureUtil.getInstance().deleteTexture(activeTextureInfo);
            activeTextureInfo = null;
        }
    }

    @Override
    public void draw() {
        // Nothing is drawn, not even the label, until a texture is set.
        if (texture == null) {
            return;
        }
        super.draw();
        if (_text != null) {
            _text.draw();
        }
    }

    @Override
    public boolean isPointIn(int x, int y) {
        // The base hit test runs with transparency filtering turned off. When the filter was on,
        // the per-pixel alpha check is done here against both textures instead, and the flag is
        // restored afterwards.
        boolean filter = isFilterTransparency();
        setFilterTransparency(false);
        boolean result = super.isPointIn(x, y);
        if (result && filter && texture != null) {
            float curX = getCurPosX();
            float curY = getCurPosY();
            // Maps a screen offset to texture pixels. A 100-pixel texture shown 50 wide at scale 1
            // gives offsetX 2, so a touch 10 pixels in samples pixel 20.
            float offsetX = texture.width / (getScaleX() * width);
            float offsetY = texture.height / (getScaleY() * height);
            result = false;
            // An opaque pixel in either the rest or the active texture counts as a hit.
            if (commonTextureInfo != null) {
                result = TextureUtil.getInstance().bindTextureAlphaFBO(commonTextureInfo.ID, ((int) ((x - curX) * offsetX)),
                        ((int) ((y - curY) * offsetY)));
            }
            if (!result && (activeTextureInfo != null)) {
                result = TextureUtil.getInstance().bindTextureAlphaFBO(activeTextureInfo.ID, ((int) ((x - curX) * offsetX)),
                        ((int) ((y - curY) * offsetY)));
            }
        }
        if (filter) {
            setFilterTransparency(true);
        }
        return result;
    }

    public void load(final String commonPath, String activePath, String content) {
        // Same paths and text as before: nothing reloads, but the success callback still fires
        // unless all three strings are empty.
        if (_commonPath.equals(commonPath) && _activePath.equals(activePath) && _showText.equals(content)) {
            if (commonPath.length() > 0 || activePath.length() > 0 || content.length() > 0) {
                successCallback();
            }
            return;
        }
        _commonPath = commonPath;
        _activePath = activePath;
        setShowText(content);
        // An empty path counts as already available.
        boolean loadCommonFinish = (_commonPath.length() <= 0) ||
                FileUtil.getInstance().checkResDownloaded(_commonPath);
        boolean loadActiveFinish = (_activePath.length() <= 0) ||
                FileUtil.getInstance().checkResDownloaded(_activePath);
        if (loadCommonFinish && loadActiveFinish) {
            loadTexture();
        } else {
            List<String> checkList = new ArrayList<>();
            if ((_commonPath.length() > 0) && !FileUtil.getInstance().checkResDownloaded(_commonPath)) {
                checkList.add(_commonPath);
            }
            // The active path is skipped when it equals the common path, so one image is never
            // requested twice.
            if (!(_commonPath.equals(_activePath)) && (_activePath.length() > 0) &&
                    !FileUtil.getInstance().checkResDownloaded(_activePath)) {
                checkList.add(_activePath);
            }
            int length = checkList.size();
            if (length > 0) {
                String[] urls = new String[length];
                for (int i = 0; i < length; i++) {
                    urls[i] = checkList.get(i);
                }
                // The callback does nothing after destroy. It loads only when process equals 1,
                // and optDouble treats a missing key as 1.
                GlobalData.downloadRes(urls, new JSCallback() {
                    @Override
                    public void callback(JSONObject jsonObject) {
                        if (isDestroyed) {
                            return;
                        }
                        if (jsonObject.optDouble("process", 1) == 1) {
                            loadTexture();
                        }
                    }
                }, 1);
            }
        }
    }

    public void setCharacterSpace(int cSpace) {
        if (_text != null) {
            _text.setCharacterSpace(cSpace);
        }
    }

    public void setFont(Font _font) {
        if (_text != null) {
            _text.setFont(_font);
        }
    }

    @Override
    public void setMirrorType(int type) {
        super.setMirrorType(type);
        if (_text != null) {
            _text.setMirrorType(type);
        }
    }

    public void setShowText(String text) {
        // Skips unchanged text. _showText is updated only while the label exists, so after destroy
        // it keeps its last value.
        if ((_showText != null) && _showText.equals(text)) {
            return;
        }
        if (_text != null) {
            _showText = text;
            _text.setShowText(text);
        }

    }

    public void setStyle(int style, int styleColor, int styleWeight) {
        // The style is applied only when a texture is set and the text is nonempty. Otherwise the
        // call is dropped, not stored for later.
        if ((texture != null) && (_showText != null) && (_showText.length() > 0)) {
            _text.setStyle(style, styleColor, styleWeight);
        }
    }

    public void setTextColor(int color) {
        if (_text != null) {
            _text.setTextColor(color);
        }
    }

    public void setTextFontSize(int textWidth, int textHeight) {
        if (_text != null) {
            _text.setTextFontSize(textWidth, textHeight);
        }
    }

    @Override
    public void switchFontType(Font font) {
        if (_text != null) {
            _text.switchFontType(font);
        }
    }

    @Override
    public void update() {
        if ((activeTextureInfo != null) || (commonTextureInfo != null)) {
            TextureInfo curTexture;
            // The active texture is used only while the button is touched and no other button has
            // already set the shared flag. Using it sets the flag.
            if (!GlobalData.hasButtonActive && isTouchOn()) {
                curTexture = activeTextureInfo;
                GlobalData.hasButtonActive = true;
            } else {
                curTexture = commonTextureInfo;
            }
            // On a texture change the button takes that texture's own size, replacing any target
            // size applied in loadTexture.
            if (curTexture != null && texture != curTexture) {
                setTexture(curTexture);
                width = texture.width;
                height = texture.height;
                forceRefreshVertex();
            }
        }
        // Captured before super.update, so the label follows a texture switch made above or a
        // running action.
        boolean needUpdateText = _needRefreshVertex || isRunningAction();
        super.update();
        if (_text != null) {
            if (needUpdateText || _text._needRefreshVertex) {
                updateTextPosition();
            }
            // The label is kept under the same parent as the button, so both are positioned in the
            // same space.
            if (parent != _text.parent) {
                _text.parent = parent;
            }
            _text.update();
        }
    }
}
