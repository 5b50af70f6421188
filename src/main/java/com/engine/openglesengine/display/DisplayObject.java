/*
 * Holds one textured quad or nine-patch grid and turns its position, size, anchor, zoom, rotation,
 * clip, mirror and mask settings into GL vertex and texture-coordinate buffers, then draws it.
 * Setters change the settings and ask for a vertex refresh. update() rebuilds the buffers and then
 * works out the parent scissor rectangle and whether the object is on screen. draw() uses that
 * result: it binds the nearest ancestor FBO, opens the scissor and hands the buffers to
 * TextureUtil, or to the material effect path. destroy and clearTextureInfo release the GL
 * textures, the FBO and the mask owned here.
 */
package com.engine.openglesengine.display;

import android.opengl.GLES20;

import com.engine.openglesengine.base.GlobalData;
import com.engine.openglesengine.base.JSCallback;
import com.engine.openglesengine.base.TextureInfo;
import com.engine.openglesengine.data.BaseInfo;
import com.engine.openglesengine.data.MaterialData;
import com.engine.openglesengine.font.Font;
import com.engine.openglesengine.tool.FileUtil;
import com.engine.openglesengine.tool.TextureUtil;
import com.engine.openglesengine.tool.ToolsUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import org.json.JSONObject;

// 包含贴图信息，坐标系转换枢纽类
public class DisplayObject extends BaseObject {
    /******Fields*******/
    private FloatBuffer _vertexBuffer;// 点坐标
    private FloatBuffer _coordinateBuffer;// 贴图坐标
    /**
     * setMirrorType swaps ranges as follows: 1 swaps U and V, 2 swaps neither, 3 swaps only U, and
     * 0 or any other value swaps only V. setMirrorTypeNineParts instead reverses columns for 1 and
     * 3, and rows for 2 and 3.
     */
    protected int mirrorType;   // 镜像类型：0无镜像，1翻转横向贴图坐标，2翻转纵向贴图坐标，3两者都翻转
    protected int _targetWidth;// 目标宽，九宫格变形有效，如果用户不指定目标宽，则目标宽=宽
    protected int _targetHeight;          // 目标高，九宫格变形有效，如果用户不指定目标高，则目标高=高
    /**
     * When non-null, update() takes the nine-patch path (16 vertices plus an index buffer) instead
     * of the four-vertex quad.
     */
    protected int[] _divideLine;           // 九宫分界值(left,right,top,bottom)
    private ShortBuffer _indicesBuffer;   // 九宫格顶点索引

    private int _clipX;             // 裁剪点X坐标
    private int _clipY;             // 裁剪点Y坐标
    private int _clipWidth;         // 裁剪最终宽度 0=没有裁剪
    private int _clipHeight;        // 裁剪最终高度 0=没有裁剪

    /**
     * Quad edges in game pixels, in the order left, right, top, bottom, as filled by
     * updateVertexBuffer.
     */
    private float[] rect;           // 顶点矩形参数
    /**
     * Scissor box x, y, width, height in GL window pixels with a bottom-left origin; an x below 0
     * means no scissor.
     */
    private int[] scissorInfo;      // 被裁剪区域
    protected boolean isDestroyed;  // 元素是否被销毁
    /**
     * Set by calculateScissorAndCheckNeedDraw and returned by needDraw, so draw() skips objects
     * that are off screen or in a zero-size clip.
     */
    private boolean isInView;       // 是否在视区内
    private boolean _filterTransparency;   // 点击区域是否过滤透明像素

    private String maskURL;       // 蒙版地址
    public TextureInfo mask = null;           // 蒙版图片数据
    private boolean isMaskFBO;    // 蒙版图片是不是FBO

    /**
     * Sum of material deltaTime over every effect draw; divided by duration it gives the number of
     * finished cycles.
     */
    private float startTime;     // 动画开始时间
    private MaterialData _material;          // 材质属性

    public TextureInfo texture = null;          // 贴图信息
    /**
     * Non-null when this object renders into its own FBO; getViewportInfo returns it ahead of any
     * ancestor's.
     */
    private TextureInfo fboInfo;        // 容器的FBO附带属性

    @Override
    public void destroy() {
        // The base class is torn down first; the GL textures, FBO and mask are then released
        // through clearTextureInfo.
        super.destroy();

        _divideLine = null;
        _indicesBuffer = null;

        clearTextureInfo();

        rect = null;
        scissorInfo = null;
        _vertexBuffer = null;
        _coordinateBuffer = null;
        // The mask download callback checks this flag and does not load a mask into a destroyed
        // object.
        isDestroyed = true;
    }

    public DisplayObject() {
        // 初始化内存
        setTouchBlock(true);
        // 8 floats hold 4 vertices of x and y; the nine-patch methods replace these buffers with
        // 32-float ones when needed.
        _vertexBuffer = ByteBuffer.allocateDirect(8 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        _coordinateBuffer = ByteBuffer.allocateDirect(8 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        mirrorType = 0;
        _targetHeight = 0;
        _targetWidth = 0;
        _divideLine = null;
        _indicesBuffer = null;

        resetClipInfo();
        fboInfo = null;

        rect = new float[4];
        // Starts with no scissor, so draw() skips openScissor until
        // calculateScissorAndCheckNeedDraw fills in a box.
        scissorInfo = new int[]{-1, -1, -1, -1};  // 默认不用裁剪,裁剪x=-1
        isInView = false;
        _filterTransparency = false;
        isDestroyed = false;

        // 显示对象读取蒙版图片信息
        maskURL = "";
        isMaskFBO = false;

        startTime = 0;
    }

    // 绘制自身
    private void drawSelf() {
        if (_material != null && _material.type != GlobalData.EFFECT_TYPE.NONE) {
            // 动画时间累加直接累加偏移的时间值
            startTime += _material.deltaTime;
            // The last argument tells the effect whether this object has its own FBO.
            TextureUtil.getInstance().drawTextureEffect(texture, _material, _vertexBuffer, _coordinateBuffer, mask, opacity, startTime, (fboInfo != null));

            // 累计动画次数超过了预期数，则停止动画
            if (_material.durationCount > 0 && startTime / _material.duration >= _material.durationCount)
                _material.stopAction();
        } else {
            /*
             *确定蒙版参数
             *maskOpacity[0] - 蒙版是否为FBO，0，1
             *maskOpacity[1] - 横向缩放比例
             *maskOpacity[2] - 纵向缩放比例
             *maskOpacity[3] - 是否画在FBO上，0，1
             *[0]和[3]同时为1时都置为0
             */
            float[] maskOpacity = null;
            if (mask != null) {
                maskOpacity = new float[4];
                maskOpacity[0] = 0;
                maskOpacity[1] = 1;
                maskOpacity[2] = 1;
                maskOpacity[3] = 0;
                // Without an FBO or mask FBO both sizes are the display size, so the mask scale
                // stays 1 by 1.
                int pWidth = width, pHeight = height;
                int maskWidth = width, maskHeight = height;
                // With its own FBO, the texture size is used as the drawn size.
                if (fboInfo != null) {
                    maskOpacity[3] = 1;
                    pWidth = texture.width;
                    pHeight = texture.height;
                }
                // A mask rendered into an FBO is measured by its own texture size, not by this
                // object's size.
                if (isMaskFBO) {
                    maskOpacity[0] = 1;
                    maskWidth = mask.width;
                    maskHeight = mask.height;
                }
                // When both flags are 1 both are cleared, as the layout comment above says.
                if (maskOpacity[3] * maskOpacity[0] != 0) {
                    maskOpacity[0] = 0;
                    maskOpacity[3] = 0;
                }
                // Ratio of drawn size to mask size; for example a 100x50 object with a 200x100
                // mask FBO gives 0.5 and 0.5.
                maskOpacity[1] = 1.0f * pWidth / maskWidth;
                maskOpacity[2] = 1.0f * pHeight / maskHeight;
            }
            // The index buffer is passed only in nine-patch mode, so a plain quad draws from its 4
            // vertices alone.
            TextureUtil.getInstance().drawTexture(texture, _vertexBuffer, _coordinateBuffer, opacity, mask, (_divideLine == null) ? null : _indicesBuffer, maskOpacity);
        }
    }

    // 清空裁剪信息
    private void resetClipInfo() {
        // A clip width and height of 0 mean no clip, which makes setMirrorType use the full 0..1
        // texture range.
        _clipX = _clipY = _clipWidth = _clipHeight = 0;
    }

    // 设置裁剪属性
    public void setClip(int x, int y, int width, int height) {
        _clipX = x;
        _clipY = y;
        _clipWidth = width;
        _clipHeight = height;
        // setMirrorType turns the clip rectangle into texture coordinates and sets width and
        // height to the clip size, so it must run before the vertices are rebuilt.
        setMirrorType(mirrorType);
        this.forceRefreshVertex();
    }

    // 重置裁剪属性
    public void resetClip() {
        // Width and height are restored from the texture because setClip had overwritten them with
        // the clip size.
        resetClipInfo();
        if (texture != null) {
            width = texture.width;
            height = texture.height;
            // 计算截取区域，刷新矩阵属性
            setMirrorType(mirrorType);
        }
        forceRefreshVertex();
    }

    // 关闭裁剪区域
    protected void closeScissor() {
        TextureUtil.getInstance().DisableScissor();
    }

    // 设置裁剪区域
    protected void openScissor() {
        // Returns early when destroy has cleared scissorInfo or no scissor was computed.
        if (scissorInfo == null || scissorInfo[0] < 0)
            return;

        TextureUtil.getInstance().EnableScissor(scissorInfo);
    }

    // 计算裁切区域
    private void calculateScissorAndCheckNeedDraw() {
        // 坐标系左上角是原点
        float[] scissor = null;
        // Visible unless one of the tests below shows otherwise; the visible window starts as the
        // whole game area from (0,0).
        this.isInView = true;
        float dx = 0.0f;
        float dy = 0.0f;
        float winX = GlobalData.gameWidth;
        float winY = GlobalData.gameHeight;

        BaseInfo info = this.getBaseInfo();
        float baseX = info.x;
        float baseY = info.y;
        float zoomX = info.zoomX;
        float zoomY = info.zoomY;
        int originW = getWidth();
        int originH = getHeight();

        TextureInfo parentInfo = null;
        // The nearest ancestor FBO, or null, decides how a ContainerLogic scissor is mapped to
        // window pixels.
        if (parent != null) {
            parentInfo = parent.getViewportInfo();
        }

        // 是否FBO容器，容器会覆盖整个屏幕
        if (parent instanceof ContainerFBO) {
            // Children of an FBO container test against the FBO size and use no scissor.
            winX = parentInfo.width;
            winY = parentInfo.height;
            scissorInfo[0] = -1;
        } else if (parent instanceof ContainerLogic) {
            // Only a ContainerLogic whose needScissor is true narrows the window, to its x, y,
            // width, height box.
            if (((ContainerLogic) parent).needScissor()) {  // 判断是否需要裁剪
                scissor = ((ContainerLogic) parent).getScissorInfo();
                dx = scissor[0];
                winX = scissor[0] + scissor[2];
                dy = scissor[1];
                winY = scissor[1] + scissor[3];
                // A clip box with no area hides the object whatever its position.
                if (scissor[2] <= 0 || scissor[3] <= 0)
                    isInView = false;

                if (parentInfo == null) {
                    // Flips y to GL's bottom-left origin and scales to the screen; for example
                    // with gameHeight 720, box y 100 and height 200 the flipped y is 420, and with
                    // zoom 2 and offsetY 10 the scissor y is 850.
                    scissor[1] = GlobalData.gameHeight - scissor[1] - scissor[3];
                    scissorInfo[0] = Math.round(GlobalData.globalOffsetX + scissor[0] * GlobalData.globalZoom);
                    scissorInfo[1] = Math.round(GlobalData.globalOffsetY + scissor[1] * GlobalData.globalZoom);
                    scissorInfo[2] = Math.round(scissor[2] * GlobalData.globalZoom);
                    scissorInfo[3] = Math.round(scissor[3] * GlobalData.globalZoom);
                } else { // 有FBO，垂直方向需要按FBO高度进行转化
                    // Inside an FBO the flip uses the FBO height and no global zoom or offset is
                    // applied.
                    scissor[1] = parentInfo.height - scissor[1] - scissor[3];
                    for (int i = 0; i < 4; i++) {
                        scissorInfo[i] = Math.round(scissor[i]);
                    }
                }
            } else {
                scissorInfo[0] = -1;
            }
        } else {
            scissorInfo[0] = -1;
        }

        // 处理锚点
        if (_anchorX != 0 || _anchorY != 0) {
            // The anchor is a fraction of the reported size, which is the target size for a
            // nine-patch; for example anchor 0.5, width 100 and zoom 2 moves the left edge 100
            // pixels left.
            baseX -= _anchorX * originW * zoomX;
            baseY -= _anchorY * originH * zoomY;
        }

        // 判断是否在裁剪范围内
        if (baseX + originW * zoomX <= dx || baseX > winX)
            isInView = false;
        else if (baseY + originH * zoomY <= dy || baseY > winY)
            isInView = false;

        // 排除矩阵中心点在视图外的异常
        if (!isInView) {
            // 当前元素需要裁剪,且存在角度偏移，只要四个点在矩阵中随便一点，就代表满足理论上可显示的条件
            if (angle != 0) {
                // For a rotated object the axis-aligned test can fail while the turned quad still
                // overlaps, so each corner of the visible window is tried with this class's
                // isPointIn.
                int minX = (int) dx, minY = (int) dy, maxX = (int) winX, maxY = (int) winY;
                isInView = isPointIn(minX, minY);
                if (!isInView)
                    isInView = isPointIn(minX, maxY);
                if (!isInView)
                    isInView = isPointIn(maxX, minY);
                if (!isInView)
                    isInView = isPointIn(maxX, maxY);
            }
        }
    }

    // 生成九宫格索引顶点
    private void createIndices() {
        // The index buffer depends only on the fixed 4x4 grid, so it is built once and kept.
        if (_indicesBuffer != null)
            return;
        // Vertices are numbered row by row (index = row*4 + col); each of the 9 cells gives two
        // triangles, for example cell (0,0) is 0,1,4 and 5,4,1, for 54 indices.
        short[] vertices = new short[]{0, 1, 4, 5, 4, 1,
                1, 2, 5, 6, 5, 2,
                2, 3, 6, 7, 6, 3,

                4, 5, 8, 9, 8, 5,
                5, 6, 9, 10, 9, 6,
                6, 7, 10, 11, 10, 7,

                8, 9, 12, 13, 12, 9,
                9, 10, 13, 14, 13, 10,
                10, 11, 14, 15, 14, 11};  // 索引数组
        _indicesBuffer = ByteBuffer.allocateDirect(vertices.length * 2)
                .order(ByteOrder.nativeOrder()).asShortBuffer().put(vertices);
        // The put advanced the position to the end; it goes back to 0 so GL reads from the first
        // index.
        _indicesBuffer.position(0);
    }

    // 设置镜像类型，计算贴图坐标
    public void setMirrorType(int _type) {
        this.mirrorType = _type;
        // Only negative sizes skip; a zero size still writes coordinates.
        if (this.width < 0 || this.height < 0)
            return;

        float startX = 0.0f, startY, endX = 1.0f, endY;

        // Clip pixels become normalized coordinates; for example a 200x100 texture with clip x 50,
        // y 0, width 100, height 50 gives U 0.25..0.75 and V 0..0.5, and the display size becomes
        // 100x50.
        if ((_clipWidth > 0 || _clipHeight > 0) && texture != null) {              // x,y限定最终贴图区域,否则按正常区域显示
            startX = _clipX * 1.0f / texture.width;
            endX = (_clipX + _clipWidth) * 1.0f / texture.width;
            startY = _clipY * 1.0f / texture.height;
            endY = (_clipY + _clipHeight) * 1.0f / texture.height;
            this.width = _clipWidth;
            this.height = _clipHeight;
        } else {
            startY = 0.0f;
            endY = 1.0f;
        }

        // 根据镜像类型交换起止坐标
        float tmp;
        // Swapping a start and end pair mirrors that axis; with no clip, type 0 gives V from 1
        // down to 0.
        if (_type == 1) {
            tmp = startY;
            startY = endY;
            endY = tmp;
            tmp = startX;
            startX = endX;
            endX = tmp;
        } else if (_type == 3) {
            tmp = startX;
            startX = endX;
            endX = tmp;
        } else if (_type != 2) {
            tmp = startY;
            startY = endY;
            endY = tmp;
        }

        // 4个点依次为 (startX,endY),(endX,endY),(startX,startY),(endX,startY)
        for (int i = 0; i < 8; i++) {
            // Absolute puts write the pairs (startX,endY), (endX,endY), (startX,startY),
            // (endX,startY); with no clip and type 0 that is 0,0, 1,0, 0,1, 1,1.
            int col = i % 4;
            if (col == 0)
                _coordinateBuffer.put(i, startX);
            else if (col == 2)
                _coordinateBuffer.put(i, endX);
            else if (i < 4)
                _coordinateBuffer.put(i, endY);
            else
                _coordinateBuffer.put(i, startY);
        }
    }

    /**
     * Fills the 16 texture coordinates of the nine-patch grid; the caller has already checked that
     * _divideLine is non-null.
     */
    private void setMirrorTypeNineParts(int _type) {
        this.mirrorType = _type;
        if (this.width <= 0 || this.height <= 0)
            return;

        float startX = 0.0f, startY, endX = 1.0f, endY;
        if (texture == null)
            return;

        // 16 vertices need 32 floats; 8*4*4 bytes is exactly 32 floats, while the constructor's
        // buffer holds 8.
        if (_coordinateBuffer.capacity() < 8 * 4)
            _coordinateBuffer = ByteBuffer.allocateDirect(8 * 4 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();

        // The clip rectangle sets the outer edges, and the divide lines below are measured from
        // the clip origin.
        if (_clipWidth > 0 || _clipHeight > 0) {              // x,y限定最终贴图区域,否则按正常区域显示
            startX = (float) _clipX / texture.width;
            endX = (float) (_clipX + _clipWidth) / texture.width;
            startY = (float) _clipY / texture.height;
            endY = (float) (_clipY + _clipHeight) / texture.height;
            this.width = _clipWidth;
            this.height = _clipHeight;
        } else {
            startY = 0.0f;
            endY = 1.0f;
        }

        // 计算裁剪点
        float l_startX = (float) (_clipX + _divideLine[0]) / texture.width;   // 9宫裁剪点1
        float r_endX = (float) (_clipX + this.width - _divideLine[1]) / texture.width; // 9宫裁剪点2
        float t_endY = (float) (_clipY + _divideLine[2]) / texture.height;      // 9宫裁剪点3
        float b_startY = (float) (_clipY + this.height - _divideLine[3]) / texture.height;// 9宫裁剪点4

        float tmpX, tmpY;
        // Grid points run row by row with four columns, matching the numbering used by
        // createIndices and the vertex builder.
        for (int i = 0; i < 16; i++) {

            int col = i % 4;        // 当前列
            int row = i / 4;        // 当前行
            // For mirror types 1 and 3 the column order is reversed, so the left cut's texels land
            // in the right column.
            if (mirrorType != 1 && mirrorType != 3)        // 横向不翻转
                tmpX = col == 0 ? startX : col == 1 ? l_startX : col == 2 ? r_endX : endX;
            else
                tmpX = col == 0 ? endX : col == 1 ? r_endX : col == 2 ? l_startX : startX;

            // Types 2 and 3 reverse the rows in the same way.
            if (mirrorType != 2 && mirrorType != 3)       // 纵向不翻转
                tmpY = row == 0 ? startY : row == 1 ? t_endY : row == 2 ? b_startY : endY;
            else
                tmpY = row == 0 ? endY : row == 1 ? b_startY : row == 2 ? t_endY : startY;
            _coordinateBuffer.put(i * 2, tmpX);
            _coordinateBuffer.put(i * 2 + 1, tmpY);
        }
    }

    // 更新点坐标，如果不走九宫格，则只有4个点坐标，8个点用来画两个三角形
    private void updateVertexBuffer() {
        float baseX, baseY;

        // Position and zoom come from getBaseInfo, not the raw fields; updateRotateVertex and
        // calculateScissorAndCheckNeedDraw read them the same way.
        BaseInfo info = this.getBaseInfo();
        baseX = info.x;
        baseY = info.y;
        float zoomX = info.zoomX;
        float zoomY = info.zoomY;

        TextureInfo viewportInfo = null;
        if (parent != null) {
            viewportInfo = parent.getViewportInfo();
        }

        // 处理锚点
        if (_anchorX != 0 || _anchorY != 0) {
            // The anchor here uses the display width and height, which are the clip size when a
            // clip is set.
            baseX -= _anchorX * width * zoomX;
            baseY -= _anchorY * height * zoomY;
        }

        // Inside an FBO the game pixels are converted against the FBO size instead of the game
        // size.
        int w = GlobalData.gameWidth, h = GlobalData.gameHeight;
        rect[0] = baseX;
        rect[1] = baseX + width * zoomX;
        rect[2] = baseY;
        rect[3] = baseY + height * zoomY;
        // 有FBO属性
        if (viewportInfo != null) {
            w = viewportInfo.width;
            h = viewportInfo.height;
        }
        ToolsUtil.getInstance().setCoordinateArray(_vertexBuffer, 0, rect, w, h);

        // The buffer position is reset so GL reads from the first vertex.
        _vertexBuffer.position(0);
        _needRefreshVertex = false;
    }

    // 更新点坐标，九宫格时使用
    private void updateVertexBufferNineParts() {
        // 保证vertex数组的容量足够
        if (_vertexBuffer.capacity() < 8 * 4)
            _vertexBuffer = ByteBuffer.allocateDirect(8 * 4 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();

        // Writes 16 grid vertices where the corner cells keep the divide-line sizes and the middle
        // row and column stretch to the target size.
        BaseInfo info = this.getBaseInfo();
        float baseX = info.x;
        float baseY = info.y;
        float zoomX = info.zoomX;
        float zoomY = info.zoomY;
        TextureInfo nearestFBO = null;
        if (parent != null)
            nearestFBO = parent.getViewportInfo();

        // Anchoring is measured against the target size, because that is the size shown on screen.
        if (_anchorX != 0 || _anchorY != 0) {
            baseX -= _anchorX * _targetWidth * zoomX;
            baseY -= _anchorY * _targetHeight * zoomY;
        }

        float vertexX, vertexY;
        for (int i = 0; i < 16; i++) {
            int row = (i / 4);
            int col = i % 4;
            vertexX = col == 0 ? baseX : baseX + (int) ((col == 1 ? _divideLine[0] : col == 2 ? (_targetWidth - _divideLine[1]) : _targetWidth) * zoomX);
            vertexY = row == 0 ? baseY : baseY + (int) ((row == 1 ? _divideLine[2] : row == 2 ? (_targetHeight - _divideLine[3]) : _targetHeight) * zoomY);
            // Each grid point goes through the FBO-size conversion when an ancestor FBO exists,
            // otherwise through the game-size conversion.
            if (nearestFBO != null) {
                _vertexBuffer.put(i * 2, ToolsUtil.getInstance().convertCoordinateX(vertexX, nearestFBO.width));
                _vertexBuffer.put(i * 2 + 1, ToolsUtil.getInstance().convertCoordinateY(vertexY, nearestFBO.height));
            } else {
                _vertexBuffer.put(i * 2, ToolsUtil.getInstance().convertCoordinateX(vertexX));
                _vertexBuffer.put(i * 2 + 1, ToolsUtil.getInstance().convertCoordinateY(vertexY));
            }
        }
        _vertexBuffer.position(0);
    }

    // 更新旋转点坐标，如果不走九宫格，则只有4个点坐标，8个点用来画两个三角形
    private void updateRotateVertex() {
        // Rotates the four quad corners about a pivot and writes them in the same order as
        // setMirrorType's texture pairs: top-left, top-right, bottom-left, bottom-right.
        float baseX, baseY, endX, endY, centerX = 0, centerY = 0;

        BaseInfo baseInfo = this.getBaseInfo();
        baseX = baseInfo.x;
        baseY = baseInfo.y;
        float zoomX = baseInfo.zoomX;
        float zoomY = baseInfo.zoomY;

        TextureInfo nearestFBO = null;
        if (parent != null)
            nearestFBO = parent.getViewportInfo();

        if (_anchorX != 0 || _anchorY != 0) {
            baseX -= _anchorX * width * zoomX;
            baseY -= _anchorY * height * zoomY;
        }
        endX = baseX + (int) (width * zoomX);
        endY = baseY + (int) (height * zoomY);

        // 默认的中心点都在元素中心点
        centerX = (baseX + endX) / 2;
        centerY = (baseY + endY) / 2;

        // 指定了旋转中心偏移
        if (this.rotateCenterXOff >= 0 || this.rotateCenterYOff >= 0) {
            // The offsets are fractions of the zoomed size; for example 0.5 with width 100 and
            // zoom 1 puts the pivot 50 pixels from the left edge. When either offset is 0 or more,
            // both are used.
            centerX = baseX + (int) (rotateCenterXOff * width * zoomX);
            centerY = baseY + (int) (rotateCenterYOff * height * zoomY);
        }

        // getCurAngle supplies the angle used here, while updateVertex chooses this path from the
        // angle field.
        float rotateAngle = getCurAngle();
        float x1 = ToolsUtil.getInstance().getClockwisePointX(baseX, baseY, centerX, centerY, rotateAngle);
        float y1 = ToolsUtil.getInstance().getClockwisePointY(baseX, baseY, centerX, centerY, rotateAngle);

        float x2 = ToolsUtil.getInstance().getClockwisePointX(endX, baseY, centerX, centerY, rotateAngle);
        float y2 = ToolsUtil.getInstance().getClockwisePointY(endX, baseY, centerX, centerY, rotateAngle);

        float x3 = ToolsUtil.getInstance().getClockwisePointX(baseX, endY, centerX, centerY, rotateAngle);
        float y3 = ToolsUtil.getInstance().getClockwisePointY(baseX, endY, centerX, centerY, rotateAngle);

        float x4 = ToolsUtil.getInstance().getClockwisePointX(endX, endY, centerX, centerY, rotateAngle);
        float y4 = ToolsUtil.getInstance().getClockwisePointY(endX, endY, centerX, centerY, rotateAngle);

        // Relative puts follow, so the position must start at 0; it is reset again afterwards for
        // drawing.
        _vertexBuffer.position(0);
        if (nearestFBO != null) {
            _vertexBuffer.put(ToolsUtil.getInstance().convertCoordinateX(x1, nearestFBO.width));
            _vertexBuffer.put(ToolsUtil.getInstance().convertCoordinateY(y1, nearestFBO.height));

            _vertexBuffer.put(ToolsUtil.getInstance().convertCoordinateX(x2, nearestFBO.width));
            _vertexBuffer.put(ToolsUtil.getInstance().convertCoordinateY(y2, nearestFBO.height));

            _vertexBuffer.put(ToolsUtil.getInstance().convertCoordinateX(x3, nearestFBO.width));
            _vertexBuffer.put(ToolsUtil.getInstance().convertCoordinateY(y3, nearestFBO.height));

            _vertexBuffer.put(ToolsUtil.getInstance().convertCoordinateX(x4, nearestFBO.width));
            _vertexBuffer.put(ToolsUtil.getInstance().convertCoordinateY(y4, nearestFBO.height));
        } else {
            _vertexBuffer.put(ToolsUtil.getInstance().convertCoordinateX(x1));
            _vertexBuffer.put(ToolsUtil.getInstance().convertCoordinateY(y1));

            _vertexBuffer.put(ToolsUtil.getInstance().convertCoordinateX(x2));
            _vertexBuffer.put(ToolsUtil.getInstance().convertCoordinateY(y2));

            _vertexBuffer.put(ToolsUtil.getInstance().convertCoordinateX(x3));
            _vertexBuffer.put(ToolsUtil.getInstance().convertCoordinateY(y3));

            _vertexBuffer.put(ToolsUtil.getInstance().convertCoordinateX(x4));
            _vertexBuffer.put(ToolsUtil.getInstance().convertCoordinateY(y4));
        }
        // The position is reset to 0 for GL, and the flag is cleared so update() goes on to the
        // scissor and visibility check.
        _vertexBuffer.position(0);
        _needRefreshVertex = false;
    }

    // 检测当前点击是否触发点击事件
    @Override
    public boolean isPointIn(int x, int y) {
        // The transparency test runs only after the base rectangle hit succeeds.
        boolean isInRect = super.isPointIn(x, y);
        if (isInRect && _filterTransparency) {
            if (texture != null) {
                float dx = getCurPosX();
                float dy = getCurPosY();
                // Texels per screen pixel; for example a 200-wide texture shown 100 wide at scale
                // 2 gives 1, so a touch 50 pixels from the left edge reads texel 50.
                float pixel_x = texture.width / (this.getScaleX() * width);
                float pixel_y = texture.height / (this.getScaleY() * height);
                // The touch counts only if bindTextureAlphaFBO reports a hit at that texel;
                // without a texture a filtered object can't be hit.
                isInRect = TextureUtil.getInstance().bindTextureAlphaFBO(texture.ID, (int) ((x - dx) * pixel_x), (int) ((y - dy) * pixel_y));
            } else {
                isInRect = false;
            }
        }
        return isInRect;
    }

    /**
     * Looks for the nearest FBO, first this object's own and then up the parent chain, and returns
     * null when there is none.
     */
    public TextureInfo getViewportInfo() {
        if (fboInfo != null)
            return fboInfo;
        if (this.parent != null)
            return this.parent.getViewportInfo();

        return null;
    }

    // 更新显示对象
    @Override
    public void update() {
        // The base update runs first, so the refresh flag it may set is seen in the same frame.
        super.update();
        if (_needRefreshVertex) {
            // Nine-patch mode is chosen by a non-null _divideLine.
            if (_divideLine != null)
                updateNineParts();
            else
                updateVertex();

            // The flag stays set when there is no texture, so the scissor and visibility step runs
            // only after the vertices were really rebuilt.
            if (!_needRefreshVertex)
                calculateScissorAndCheckNeedDraw();
        }
    }

    // 清空FBO数据
    public void clearFBOInfo() {
        // Deletes the GL framebuffer by ID before dropping the record.
        if (fboInfo != null) {
            TextureUtil.getInstance().deleteFBO(fboInfo.ID);
            fboInfo = null;
        }
    }

    // 清空纹理数据
    public void clearTextureInfo() {
        // 删除主图纹理
        TextureUtil.getInstance().deleteTexture(texture);
        // After the texture, the owned FBO and then the mask are released too, so each GL resource
        // held here is freed.
        texture = null;

        // 删除关联的FBO属性对象
        clearFBOInfo();

        destroyMask();
    }

    // 创建FBO对象属性
    public void createFBOInfo(int fboID, int w, int h) {
        // An ID of -1 is stored as it is; draw() then sets the viewport for it without binding a
        // framebuffer.
        if (fboID != -1) // ID有效则重新创建FBO绑定
            fboID = TextureUtil.getInstance().createFBO(fboID, w, h);

        // createFBO's returned ID replaces the one passed in.
        fboInfo = TextureInfo.createTextureInfo(fboID, w, h);
    }

    // 加载蒙版显示原图
    private void loadMaskTexture(String url) {
        // Any old mask texture is deleted before the new one is loaded.
        destroyMask();
        mask = TextureUtil.getInstance().addTextureMap(url);
    }

    // 设置蒙版图片
    public void setMask(String _url) {
        // The same URL is ignored, so repeated calls don't reload or download again.
        if (this.maskURL.equals(_url))
            return;

        this.maskURL = _url;
        isMaskFBO = false;
        boolean isLocalFile = true;
        // A URL not yet downloaded is fetched first; the mask is loaded in the callback.
        if (_url.length() > 0 && !FileUtil.getInstance().checkResDownloaded(this.maskURL))
            isLocalFile = false;

        if (isLocalFile)
            loadMaskTexture(maskURL);
        else {
            String[] urls = new String[]{_url};
            // The callback reads the maskURL field rather than _url, so if setMask was called
            // again during the download the newest URL is loaded.
            GlobalData.downloadRes(urls, new JSCallback() {
                @Override
                public void callback(JSONObject obj) {
                    if (isDestroyed)
                        return;

                    loadMaskTexture(maskURL);
                }
            }, 1);
        }
    }

    // 清除蒙版图片
    public void destroyMask() {
        if (mask == null)
            return;

        // isMaskFBO is left as it is; setMask resets it.
        TextureUtil.getInstance().deleteTexture(mask);
        mask = null;
    }

    // 更新点坐标，入口函数，根据具体的参数调用不同的方法
    protected void updateVertex() {
        // With no texture the refresh flag stays set, so update() tries again next frame.
        if (texture == null)
            return;

        // A non-zero angle takes the rotation path, which is needed for any angle other than 0.
        if (angle != 0)
            updateRotateVertex();
        else
            updateVertexBuffer();
    }

    // 更新九宫格，入口函数，根据具体的参数调用不同的方法
    protected void updateNineParts() {
        // Nine-patch output needs both the texture, for normalization, and the divide lines.
        if (texture == null || _divideLine == null)
            return;

        // The indices, then the texture coordinates, then the positions; setMirrorTypeNineParts
        // also sets the display size from the clip.
        this.createIndices();
        setMirrorTypeNineParts(mirrorType);
        // Grid positions are rebuilt only when there is no rotation.
        if (angle == 0)
            this.updateVertexBufferNineParts();

        // The flag is cleared here in both cases, so update() goes on to the scissor step.
        _needRefreshVertex = false;
    }

    // 消除九宫格缩放,清空九宫缩放放大后恢复原貌
    public void eraseNinePartsZoom() {
        if (_divideLine == null)
            return;

        // Clearing the lines switches update() back to the four-vertex quad.
        _divideLine = null;
        _targetHeight = 0;
        _targetWidth = 0;
        // The coordinates are rewritten for 4 vertices, because the nine-patch path had filled the
        // buffer with 16.
        this.setMirrorType(mirrorType);
        this.forceRefreshVertex();
    }

    // 设置九宫格缩放
    public void setNinePartsZoom(int[] line, int tw, int th) {
        // Exactly four lines are needed: left, right, top, bottom.
        if (line.length != 4)
            return;

        // The lines are compared by array identity, so changing the same array in place and
        // passing it back with the same targets is ignored.
        if (_divideLine == line && tw == _targetWidth && _targetHeight == th)
            return;

        _divideLine = line;
        _targetWidth = tw;
        _targetHeight = th;
        this.forceRefreshVertex();
    }

    // 绘制入口函数
    @Override
    public void draw() {
        // 不显示或者透明为0或者没有Texture或不需要画直接返回
        if (!isVisible() || this.opacity <= 0 || texture == null || !needDraw())
            return;

        // 保存原透明度，绘制时使用计算后的透明度
        float opa = opacity;
        // The computed opacity is put into the field because drawSelf reads the field; the saved
        // value is put back at the end.
        opacity = getOpacity();

        // Drawing goes to the nearest ancestor FBO, which can be this object's own fboInfo only
        // when it is reached through the parent.
        TextureInfo nearestFBO = null;
        if (this.parent != null)
            nearestFBO = parent.getViewportInfo();

        // FBO父级存在，则绘制到FBO上
        if (nearestFBO != null) {
            // The viewport is shrunk by the FBO offset on each side; for example a 200-wide FBO
            // with offX 10 gives x 10 and width 180.
            if (nearestFBO.ID != -1)
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, nearestFBO.ID);

            // 只绘制在FBO的可见区域内的部分
            GLES20.glViewport(nearestFBO.offX, nearestFBO.offY,
                    nearestFBO.width - (nearestFBO.offX << 1),
                    nearestFBO.height - (nearestFBO.offY << 1));
        }

        // 裁剪开始
        if (scissorInfo[0] >= 0)
            openScissor();

        // 绘制自身
        drawSelf();

        // 裁剪结束
        if (scissorInfo[0] >= 0)
            closeScissor();

        // 父级存在，恢复FBO和原来的模式
        if (nearestFBO != null) {
            // Rebinds the default framebuffer and the scaled, offset screen viewport that other
            // draws expect.
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            GLES20.glViewport(GlobalData.globalOffsetX, GlobalData.globalOffsetY,
                    (int) (GlobalData.gameWidth * GlobalData.globalZoom),
                    (int) (GlobalData.gameHeight * GlobalData.globalZoom));
        }
        // Puts back the opacity that was saved before drawing.
        opacity = opa;
    }

    // 设置材质数据
    public void setMaterialData(MaterialData data) {
        // A new material restarts the effect's cycle count from zero.
        _material = data;
        startTime = 0;
        forceRefreshFBO();      // 刷新FBO贴图，重新绘图渲染
    }

    // 是否过滤透明像素
    public boolean isFilterTransparency() {
        return _filterTransparency;
    }

    // 设置过滤透明的属性
    public void setFilterTransparency(boolean enable) {
        this._filterTransparency = enable;
    }

    // 是否需要绘制
    protected boolean needDraw() {
        // Computed in update() by calculateScissorAndCheckNeedDraw; setInView can force it to
        // true.
        return isInView;
    }

    // 强制设置为在视区内
    public void setInView() {
        isInView = true;
    }

    // 设置贴图信息
    public void setTexture(TextureInfo texture) {
        // Only the reference is stored; no coordinates or vertices are rebuilt here.
        this.texture = texture;
    }

    // 返回贴图坐标数组
    public FloatBuffer getCoordinate() {
        return _coordinateBuffer;
    }

    // 返回顶点坐标数组
    public FloatBuffer getVertex() {
        return _vertexBuffer;
    }

    // 获取宽，设置了目标宽时返回目标宽
    @Override
    public int getWidth() {
        int w = super.getWidth();
        // A positive target size from setNinePartsZoom overrides the base width, and the
        // visibility test measures with it.
        return _targetWidth > 0 ? _targetWidth : w;
    }

    // 获取高，设置了目标高时返回目标高
    @Override
    public int getHeight() {
        int h = super.getHeight();
        // Same rule as getWidth: a positive target height wins.
        return _targetHeight > 0 ? _targetHeight : h;
    }

    // 获取FBO属性
    public TextureInfo getFBOInfo() {
        // Returns only this object's own FBO record; getViewportInfo also searches the ancestors.
        return fboInfo;
    }

    // 子类支持切换Font
    public void switchFontType(Font font) {}
}
