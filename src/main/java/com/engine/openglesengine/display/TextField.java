/*
 * Renders a string either by drawing it with a TTF paint into one bitmap texture, or by building
 * per-glyph quads from a bitmap font grouped by texture page. Setters only store values and raise
 * _needBuildText. update() then calls buildText, which re-splits the text into lines and rebuilds
 * the texture or the per-page index, coordinate and buffer lists before forcing a vertex refresh.
 * For bitmap fonts, updateBitmapVertex writes positions into those buffers in the same
 * line-by-line glyph order that the build used. draw() binds the parent's framebuffer and
 * viewport, optionally scissors, and draws the outline layers before the text.
 */
package com.engine.openglesengine.display;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.opengl.GLES20;

import com.engine.openglesengine.base.GlobalData;
import com.engine.openglesengine.base.TextureInfo;
import com.engine.openglesengine.data.BaseInfo;
import com.engine.openglesengine.font.Font;
import com.engine.openglesengine.font.FontBitmap;
import com.engine.openglesengine.font.FontData;
import com.engine.openglesengine.font.FontFreeType;
import com.engine.openglesengine.tool.TextureUtil;
import com.engine.openglesengine.tool.ToolsUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.List;

//文本显示
public class TextField extends DisplayObject {
	//文字内容
	private String _showText; //文本内容
	/**
	 * Passed to Paint.setTextSize, so it affects only TTF measuring, drawing and line height.
	 */
	private int _fontSize; //控制文本字体大小
	/**
	 * Zero means the row pitch comes from font metrics in getCharacterHeight.
	 */
	private int _lineHeight; //行高
	/**
	 * Values above zero replace the computed height in getHeight. The height does not clip or wrap
	 * the text.
	 */
	private int _showHeight; //显示区域的高度
	/**
	 * Values above zero turn on width-based wrapping in analyseText. Zero or less splits only at
	 * newlines.
	 */
	private int _showWidth; //显示区域的宽度
	private int _fontColor; //文本颜色
	/**
	 * Glyph source currently in use. It can differ from _isBitmapFont after setFont.
	 */
	private boolean _useBitmapFont; //是否使用图片字体
	/**
	 * The constructor's choice, which setFont(null) falls back to.
	 */
	private boolean _isBitmapFont; //是否默认使用图片字体
	/**
	 * Dirty flag. It is cleared only after a build succeeds, so a build skipped while a font loads
	 * is retried on the next update.
	 */
	private boolean _needBuildText; //是否需要生成文字
	/**
	 * Output of analyseText, one entry per rendered row.
	 */
	private List<String> _textLine; //每一行的文字
	/**
	 * Extra pixels between neighbouring characters. It is applied only when greater than zero.
	 */
	private int _characterSpace; //字符间隙
	//图片字体
	private FontBitmap font; //图片字体,只用于显示bitmap字体,默认使用GlobalData.font
	/**
	 * Distinct page ids in first-seen order. A page's index here is its slot in every other
	 * per-page list.
	 */
	private List<Byte> textureList; //文字所在的贴图页
	/**
	 * One direct buffer per page, 8 floats per glyph.
	 */
	private List<FloatBuffer> coordinateList; //贴图坐标集合
	private List<FloatBuffer> vertexList; //顶点坐标集合
	private List<short[]> indicesList; //顶点索引集合
	/**
	 * Shared by every page draw. It is sized to four times the largest page's index count so style
	 * 1 layers fit.
	 */
	private ShortBuffer indexBuffer; //顶点索引缓冲
	/**
	 * Only the exact values 1 and 2 select outlines. The TTF path also reads bit 2 as bold, bit 3
	 * as underline and bit 4 as italic, so a value with those bits set matches neither outline
	 * branch.
	 */
	private int _style; //字体描边 0-无 1-普通描边 2-硬描边 
	private int _styleColor; //描边颜色
	/**
	 * The style lists are filled only for style 1 or 2. Style 1 stores four layers per glyph,
	 * style 2 stores one.
	 */
	private List<FloatBuffer> styleCoordinateList; //描边贴图坐标集合
	private List<FloatBuffer> styleVertexList; //描边顶点坐标集合
	private List<short[]> styleIndicesList; //描边顶点索引集合
	/**
	 * Underline thickness. Zero or less falls back to _fontSize / 15.
	 */
	private int _styleWeight; //描边粗细
	
	//TTF字体
	private FontFreeType ttf;
	/**
	 * When false, switchFontType ignores font changes.
	 */
	private boolean enableFontControl;
	
	public TextField(boolean useBitmapFont) {
		this(useBitmapFont, false);
	}
	
	/**
	 * Starts with empty text, white colour, size 20 and no outline. Buffers are created by the
	 * first build.
	 */
	public TextField(boolean useBitmapFont, boolean enableFontControl) {
		super();
		this.setEnableTouch(false);
		this._useBitmapFont = useBitmapFont;
		_isBitmapFont = useBitmapFont;
		this.font = null;
		this._showText = "";
		this._fontColor = 0xffffffff;
		this._textLine = new ArrayList<String>();
		this._fontSize = 20;
		this._characterSpace = 0;
		this._lineHeight = 0;
		this._showHeight = 0;
		this._showWidth = 0;
		this._needBuildText = false;
		this.textureList = new ArrayList<Byte>();
		this.coordinateList = new ArrayList<FloatBuffer>();
		this.vertexList = new ArrayList<FloatBuffer>();
		this.indicesList = new ArrayList<short[]>();
		this.indexBuffer = null;
		this._style = 0;
		this._styleColor = 0;
		this.styleCoordinateList = new ArrayList<FloatBuffer>();
		this.styleVertexList = new ArrayList<FloatBuffer>();
		this.styleIndicesList = new ArrayList<short[]>();
		this.enableFontControl = enableFontControl;
		// Starts from the shared default TTF, even for bitmap-font fields, so the TTF path has a
		// font if setFont switches to it.
		ttf = GlobalData.defaultTTF;
	}
	
	//分析文字列表
	private void analyseText() {
		// Rebuilds _textLine from scratch. String.split drops trailing empty segments, so trailing
		// newlines add no rows.
		String showText = this._showText; //显示的文字
		int showWidth = this._showWidth; //显示区域的宽度
		if (showWidth <= 0) { //计算显示区域宽度，如果小于或等于0，说明没有特定宽度，按换行符分隔
			this._textLine.clear();
			String[] tempLine = showText.split("\n");
			for (int i = 0; i < tempLine.length; i++) {
				this._textLine.add(tempLine[i]);
			}
		} else { //如果有特定的宽度，则根据宽度自动换行
			this._textLine.clear();
			//首先按换行符分隔
			String[] tempLine = showText.split("\n");
			//按分隔后的文本行分别计算宽度，再根据宽度来计算合适的文本行断点
			String tempStr = "";
			// Lines that fit are kept whole. Longer ones are broken greedily.
			for (int i = 0; i < tempLine.length; i++) {
				int tempWidth = getTextWidth(tempLine[i]);
				if (tempWidth <= showWidth) { //如果宽度小于等于显示区域的宽度，可以完全显示
					this._textLine.add(tempLine[i]);
				} else { //否则就需要切断
					int spos = 0; //行首坐标
					int epos = 1; //行尾坐标
					tempStr = "";
					// Grows a substring one character at a time. Example with width 50 and 20px
					// characters on "abcd": "abc" measures 60, so "ab" is emitted and the scan
					// restarts at "c". The loop ends with "cd", which is added after the loop.
					while (epos <= tempLine[i].length()) { //按字符逐个
						tempStr = tempLine[i].substring(spos, epos);
						tempWidth = getTextWidth(tempStr);
						if (tempWidth > showWidth) { //超出区域宽度
							// A single character wider than the area cannot be split. The method
							// returns, keeping only the rows gathered so far.
							if (tempStr.length() > 1 && epos > 0) { //是否超过一个字符
								epos--;
								tempStr = tempLine[i].substring(spos, epos);
								this._textLine.add(tempStr); //取比指定区域略小的宽度
								spos = epos;
							} else { //如果只有一个字符但已经超过指定宽度，再做切割也没意义，死循环！！
								return;
							}
						}
						epos++;
					}
					if (tempStr.length() > 0) {
						this._textLine.add(tempStr);
					}
				}
			}
		}
	}
	
	//添加图片字体的缓存
	private void buildBitmapFontText() {
		// A font set on this field takes precedence over the global one.
		FontBitmap tfont = GlobalData.font;
		//如果有设置特殊的字符
		FontBitmap tempFont = this.font;
		if (tempFont != null) {
			tfont = tempFont;
		}
		if (tfont == null) {
			return;
		}
		// Returns without clearing the flag, so the build reruns once the font finishes loading.
		if (!tfont.isLoadFinish()) {
			return;
		}
		// Empties every per-page list before rebuilding. The next call, getTextSize, is made for
		// its side effect of re-running analyseText.
		clearListInfo();
		//分析文本行
		getTextSize();
		//获取贴图信息
		List<Integer> textureCountList = new ArrayList<Integer>();
		int tempLen = 0;
		FontData tempChar = null;
		// First pass: counts glyphs per page to size the buffers. Example: "ab" on page 3 and "c"
		// on page 0 gives textureList [3,0] and counts [2,1]. Characters the font does not know
		// are skipped here and in every later pass.
		for (int i = 0; i < this._textLine.size(); i++) { //按行
			for (int j = 0; j < this._textLine.get(i).length(); j++) { //按行字
				tempChar = tfont.getCharInfo(this._textLine.get(i).charAt(j));
				if (tempChar != null) { //跳过没有信息的字符
					//分类数据，确定贴图个数
					if (!this.textureList.contains(tempChar.page)) { //贴图数据
						this.textureList.add(tempChar.page);
						textureCountList.add(1);
					} else {
						tempLen = this.textureList.indexOf(tempChar.page);
						textureCountList.set(tempLen, textureCountList.get(tempLen) + 1);
					}
				}
			}
		}
		//根据字数，创建顶点缓冲。目前FloatBuffer目前没有动态扩展，暂时通过这种方式确定buffer数量
		tempLen = this.textureList.size();
		// Next free glyph slot on each page during the fill pass.
		int[] curIndex = new int[tempLen]; //顶点缓冲当前创建到的索引数	
		int indexSize = 0;
		for (int i = 0; i < tempLen; i++) {
			curIndex[i] = 0;
			// Six indices per glyph, forming two triangles.
			this.indicesList.add(new short[textureCountList.get(i) * 6]);
			//每个字的对应的长度为4（顶点坐标数 [左上，右上，左下，右下]）*2（x，y）*textureCount（当前贴图的字数）
			this.coordinateList.add(ByteBuffer.allocateDirect(textureCountList.get(i) * 4 * 2 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer());
			this.vertexList.add(ByteBuffer.allocateDirect(textureCountList.get(i) * 4 * 2 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer());
			// Tracks the largest page so one shared index buffer can serve all pages.
			if (indexSize < textureCountList.get(i) * 6) {
				indexSize = textureCountList.get(i) * 6;
			}
			// Style 1 needs four full copies of each glyph's indices, vertices and coordinates,
			// one per diagonal offset.
			if (this._style == 1) { //普通描边
				this.styleIndicesList.add(new short[textureCountList.get(i) * 6 * 4]); //描边的索引是4层
				//描边的顶点坐标、贴图坐标也是4层
				this.styleCoordinateList.add(ByteBuffer.allocateDirect(textureCountList.get(i) * 4 * 2 * 4 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer());
				this.styleVertexList.add(ByteBuffer.allocateDirect(textureCountList.get(i) * 4 * 2 * 4 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer());
			} else if (this._style == 2) { //硬描边
				this.styleIndicesList.add(new short[textureCountList.get(i) * 6]);
				//每个字的对应的长度为4（顶点坐标数 [左上，右上，左下，右下]）*2（x，y）*textureCount（当前贴图的字数）
				this.styleCoordinateList.add(ByteBuffer.allocateDirect(textureCountList.get(i) * 4 * 2 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer());
				this.styleVertexList.add(ByteBuffer.allocateDirect(textureCountList.get(i) * 4 * 2 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer());
			}
		}
		//更新索引buffer，描边最多需要4倍的索引
		updateIndexBufferSize(indexSize * 4);
		//为各个列表添加数据
		for (int i = 0; i < this._textLine.size(); i++) { //按行
			for (int j = 0; j < _textLine.get(i).length(); j++) { //按行字
				tempChar = tfont.getCharInfo(_textLine.get(i).charAt(j));
				if (tempChar != null) { //跳过没有信息的字符
					int curPage = this.textureList.indexOf(tempChar.page);
					//每个字对应6个顶点索引（0-1-2-2-1-3）
					this.indicesList.get(curPage)[curIndex[curPage] * 6] = (short)(curIndex[curPage] * 4);
					this.indicesList.get(curPage)[curIndex[curPage] * 6 + 1] = (short)(curIndex[curPage] * 4 + 1);
					this.indicesList.get(curPage)[curIndex[curPage] * 6 + 2] = (short)(curIndex[curPage] * 4 + 2);
					this.indicesList.get(curPage)[curIndex[curPage] * 6 + 3] = (short)(curIndex[curPage] * 4 + 2);
					this.indicesList.get(curPage)[curIndex[curPage] * 6 + 4] = (short)(curIndex[curPage] * 4 + 1);
					this.indicesList.get(curPage)[curIndex[curPage] * 6 + 5] = (short)(curIndex[curPage] * 4 + 3);
					FloatBuffer tempBuffer = this.coordinateList.get(curPage);
					// Each glyph's texture coordinates start 8 floats after the previous glyph's.
					tempBuffer.position(curIndex[curPage] * 4 * 2);
					tempBuffer.put(tempChar.coordinate);
					//描边
					if (this._style == 1) { //普通描边
						//四个方向都需要绘制（左上，右上，左下，右下）
						for(int pos = 0; pos < 4; pos++) {
							this.styleIndicesList.get(curPage)[curIndex[curPage] * 6 * 4 + pos * 6] = (short)(curIndex[curPage] * 4 * 4 + pos * 4);
							this.styleIndicesList.get(curPage)[curIndex[curPage] * 6 * 4 + pos * 6 + 1] = (short)(curIndex[curPage] * 4 * 4 + pos * 4 + 1);
							this.styleIndicesList.get(curPage)[curIndex[curPage] * 6 * 4 + pos * 6 + 2] = (short)(curIndex[curPage] * 4 * 4 + pos * 4 + 2);
							this.styleIndicesList.get(curPage)[curIndex[curPage] * 6 * 4 + pos * 6 + 3] = (short)(curIndex[curPage] * 4 * 4 + pos * 4 + 2);
							this.styleIndicesList.get(curPage)[curIndex[curPage] * 6 * 4 + pos * 6 + 4] = (short)(curIndex[curPage] * 4 * 4 + pos * 4 + 1);
							this.styleIndicesList.get(curPage)[curIndex[curPage] * 6 * 4 + pos * 6 + 5] = (short)(curIndex[curPage] * 4 * 4 + pos * 4 + 3);
						}
						FloatBuffer tempStyleBuffer = this.styleCoordinateList.get(curPage);
						//四层使用和正常文字一样的贴图坐标
						tempStyleBuffer.position(curIndex[curPage] * 4 * 2 * 4);
						tempStyleBuffer.put(tempChar.coordinate);
						tempStyleBuffer.put(tempChar.coordinate);
						tempStyleBuffer.put(tempChar.coordinate);
						tempStyleBuffer.put(tempChar.coordinate);
					} else if (this._style == 2) { //硬描边
						//直接复制现成的索引列表就可以了
						System.arraycopy(this.indicesList.get(curPage), curIndex[curPage] * 6, this.styleIndicesList.get(curPage), curIndex[curPage] * 6, 6);
						FloatBuffer tempStyleBuffer = this.styleCoordinateList.get(curPage);
						tempStyleBuffer.position(curIndex[curPage] * 4 * 2);
						tempStyleBuffer.put(tempChar.coordinate);
					}
					curIndex[curPage] += 1;
				}
			}
		}
		//Buffer索引重置
		for (int i = 0; i < tempLen; i++) {
			// put() advanced each position. Rewinding to zero lets the draw call read from the
			// start.
			this.coordinateList.get(i).position(0);
			if (this._style == 1 || this._style == 2) {
				this.styleCoordinateList.get(i).position(0);
			}
		}
		// Texture coordinates are set now, but the vertex buffers are filled by the vertex refresh
		// this requests.
		forceRefreshVertex();
		this._needBuildText = false;
	}
	
	//TTF字体
	private void buildSystemFontText() {
		// Leaves _needBuildText set, so the build retries once the TTF is loaded.
		if (ttf == null) {
			return;
		}
		if (!ttf.isLoadFinish()) {
			return;
		}
		// Bitmap size, including outline padding.
		int[] tempSize = getTextSize();
		// Empty or zero-height text drops the old texture and counts as built.
		if ( tempSize[0] <= 0 || tempSize[1] <= 0 ) {
			System.out.println("cur text: " + _showText);
			clearTextureInfo();
			this._needBuildText = false;
			return;
		}
		
		// The Paint comes from the font object, so bold and skew left over from an earlier build
		// are reset first.
		Paint paint = this.ttf.getPaint();
		paint.setFakeBoldText(false);
		paint.setTextSkewX(0);
		//创建一个空的Bitmap
		Bitmap tempBitmap = Bitmap.createBitmap(tempSize[0], tempSize[1], Bitmap.Config.ARGB_8888);
		//初始化Canvas
		Canvas tempCanvas = new Canvas(tempBitmap);
		
		//设置字体大小
		paint.setTextSize(_fontSize);
		Paint.FontMetricsInt fontMetrics = paint.getFontMetricsInt();
		// Row pitch. It is the explicit line height if set, otherwise descent minus ascent.
		int drawHeight = getCharacterHeight();
		//普通描边文字需要向右侧偏移1个像素
		int addWidth = _style == 1 ? 1 : 0;
		int lineLimitHeight = fontMetrics.descent - fontMetrics.ascent;
		// Bottom edge for the underline within a row. If the pitch is no taller than the font, it
		// uses pitch − 1 to stay inside the row. Example: pitch 24 and metric height 28 give 23.
		int limitHeight = drawHeight <= lineLimitHeight ? (drawHeight - 1) : lineLimitHeight;
		// Example: size 30 gives weight 2. Sizes below 15 give 0, which draws an empty rectangle.
		int tempWeight = _styleWeight;
		if (tempWeight<= 0) {
			tempWeight = _fontSize / 15;
		}
		
		boolean useLine = (_style >> 3 & 0x1) == 1;
		boolean useItalic = (_style >> 4 & 0x1) == 1;
		boolean useBold = (_style >> 2 & 0x1) == 1;
		
		if (useBold) {
			paint.setFakeBoldText(true);
		}
		if (useItalic) {
			// A −0.2 skew matches the 20% of font size that getTextWidth adds for italic.
			paint.setTextSkewX(-0.2f);
		}
		
		// For each row, the order is outline, then underline, then text, so the text ends up on
		// top.
		for (int i = 0; i < _textLine.size(); i++) {
			//绘制描边一类的结构
			if (_style > 0) {
				//如果是描边类型
				//计算文本显示的位置（y值）
				int drawPosY = 0;
				// Baseline is the row top minus ascent (ascent is negative), plus 1 for style 1.
				// Example: row 1, pitch 24, ascent −19 gives 44.
				drawPosY = i * (drawHeight) - fontMetrics.ascent + addWidth;
				paint.setColor(_styleColor);
				//根据类型绘制描边
				if (_style == 1) {
					// Drawing character by character is the only way to insert the spacing.
					if (_characterSpace > 0) { //如果指定了字符间隙，需要逐字绘制
						int offsetPoint = addWidth; //偏移量，确定绘制点
						String tempString = "";
						for (int y = 0; y < _textLine.get(i).length(); y++) {
							tempString = tempString + _textLine.get(i).charAt(y);
							//先绘制当前字符的边缘
							tempCanvas.drawText("" + _textLine.get(i).charAt(y), offsetPoint - 1, drawPosY - 1, paint);
							tempCanvas.drawText("" + _textLine.get(i).charAt(y), offsetPoint + 1, drawPosY - 1, paint);
							tempCanvas.drawText("" + _textLine.get(i).charAt(y), offsetPoint - 1, drawPosY + 1, paint);
							tempCanvas.drawText("" + _textLine.get(i).charAt(y), offsetPoint + 1, drawPosY + 1, paint);
							//计算当前字符的长度，用于确定下一个字符的偏移位置
							offsetPoint = (int)paint.measureText(tempString) + _characterSpace * (y + 1) + addWidth;
						}
					} else { //直接绘制整行
						tempCanvas.drawText(_textLine.get(i), addWidth - 1, drawPosY - 1, paint);
						tempCanvas.drawText(_textLine.get(i), addWidth + 1, drawPosY - 1, paint);
						tempCanvas.drawText(_textLine.get(i), addWidth - 1, drawPosY + 1, paint);
						tempCanvas.drawText(_textLine.get(i), addWidth + 1, drawPosY + 1, paint);
					}
				} else if (_style == 2) {
					//使用阴影可以表现出硬描边的效果
					if (_characterSpace > 0) { //如果指定了字符间隙，需要逐字绘制
						int offsetPoint = addWidth; //偏移量，确定绘制点
						String tempString = "";
						for (int y = 0; y < _textLine.get(i).length(); y++) {
							tempString = tempString + _textLine.get(i).charAt(y);
							//先绘制当前字符的边缘
							tempCanvas.drawText("" + _textLine.get(i).charAt(y), offsetPoint + 1, drawPosY + 1, paint);
							//计算当前字符的长度，用于确定下一个字符的偏移位置
							offsetPoint = (int)paint.measureText(tempString) + _characterSpace * (y + 1) + addWidth;
						}
					} else { //直接绘制整行
						tempCanvas.drawText(_textLine.get(i), addWidth + 1, drawPosY + 1, paint);
					}
				}
			}
			//计算文本显示的位置（y值）
			int drawPosY = 0;
			//普通描边文字向右下侧偏移1个像素
			drawPosY = i * (drawHeight) - fontMetrics.ascent + (_style == 1 ? 1 : 0);
			//绘制线条
			if (useLine) {
				paint.setColor(_styleColor); //线条使用描边颜色
				// The bar spans the full bitmap width and ends at limitHeight below the row top.
				int lineTop = i * drawHeight;
				tempCanvas.drawRect(0, lineTop + limitHeight - tempWeight, tempSize[0], lineTop + limitHeight, paint);
			}
			//绘制文本
			paint.setColor(_fontColor); //文本颜色
			if (_characterSpace > 0) { //如果指定了字符间隙，需要逐字绘制
				int offsetPoint = addWidth; //偏移量，确定绘制点
				String tempString = "";				
				for (int y = 0; y < _textLine.get(i).length(); y++) {
					tempString += _textLine.get(i).charAt(y);
					tempCanvas.drawText("" + _textLine.get(i).charAt(y), offsetPoint, drawPosY, paint);
					offsetPoint = (int)paint.measureText(tempString) + _characterSpace * (y + 1) + addWidth;
				}
			} else {
				// Whole-line drawing is used when there is no extra spacing.
				tempCanvas.drawText(_textLine.get(i), addWidth, drawPosY, paint);
			}
		}
		// The display size becomes the rendered bitmap size.
		this.width = tempSize[0];
		this.height = tempSize[1];
		// Frees the previous GL texture before replacing it.
		if (texture != null) {
			//删除之前的Texture
			TextureUtil.getInstance().deleteTexture(texture.ID);
		}
		//创建贴图
		this.texture = TextureInfo.createTextureInfo(tempBitmap);
		setMirrorType( mirrorType ); //更新信息
		//强制刷新顶点
		forceRefreshVertex();
		this._needBuildText = false;
	}
	
	//创建生成文字
	private void buildText() {
		// Nothing changed since the last build.
		if (!_needBuildText) { //如果不需要创建，就跳过
			return;
		}
		if (!this._useBitmapFont) {
			buildSystemFontText();
		} else {
			buildBitmapFontText();
		}
	}
	
	//清空列表所有信息
	private void clearListInfo() {
			// Clears contents but keeps the list objects, so later builds reuse them.
			this.textureList.clear();
			this.coordinateList.clear();
			this.vertexList.clear();
			this.indicesList.clear();
			this.styleCoordinateList.clear();
			this.styleVertexList.clear();
			this.styleIndicesList.clear();
	}
	
	//绘制文本
	private void drawText() {
		// Resolves the font the same way the build does. Nothing is drawn until it is loaded.
		if (this._useBitmapFont) {
			FontBitmap tfont = GlobalData.font;
			//如果有设置特殊的字符
			FontBitmap tempFont = this.font;
			if (tempFont != null) {
				tfont = tempFont;
			}
			if (tfont == null) {
				return;
			}
			if (!tfont.isLoadFinish()) {
				return;
			}
			//根据缓存信息，绘制每个文字
			int tempLen = 0;
			if (this.textureList != null) {
				tempLen = this.textureList.size();
			}
			// Outline layers are drawn first so the text pass covers them.
			if (this._style == 1 || this._style == 2) { //描边
				for (byte i = 0; i < tempLen; i++) {
					// The full array length is used. Every slot was filled during the build.
					int length = this.styleIndicesList.get(i).length;
					// Each page reloads the shared index buffer with its own indices before
					// drawing.
					ToolsUtil.getInstance().bindShortData(indexBuffer, styleIndicesList.get(i));
					TextureUtil.getInstance().drawFont(tfont.getPageTexture(this.textureList.get(i)), this.styleVertexList.get(i), styleCoordinateList.get(i), _styleColor, opacity, indexBuffer, length);
				}
			}
			for (byte i = 0; i < tempLen; i++) {
				int length = this.indicesList.get(i).length;
				ToolsUtil.getInstance().bindShortData(indexBuffer, indicesList.get(i));
				TextureUtil.getInstance().drawFont(tfont.getPageTexture(this.textureList.get(i)), this.vertexList.get(i), coordinateList.get(i), _fontColor, opacity, indexBuffer, length);
			}
		} else {
			// The TTF path draws the one baked texture with the base class's vertex and coordinate
			// data.
			if (texture != null) {
				TextureUtil.getInstance().drawTexture(texture, getVertex(), getCoordinate(), opacity, null, null, null);
			}
		}
	}
	
	//获取字体高度
	private int getCharacterHeight() {
		// Returns 0 when no line height is set and no font is available.
		int tempHeight = this._lineHeight;
		if (tempHeight == 0) { //如果没有指定行高，则取字高
			// The bitmap branch reads the char height without checking whether the font has
			// finished loading.
			if (this._useBitmapFont && (this.font != null || GlobalData.font != null)) {
				if (this.font != null) {
					tempHeight = this.font.getFontCharHeight();
				} else {
					tempHeight = GlobalData.font.getFontCharHeight();
				}
			} else {
				if (ttf != null && ttf.isLoadFinish()) {
					Paint paint = ttf.getPaint();
					paint.setTextSize(this._fontSize);
					Paint.FontMetricsInt fontMetrics = paint.getFontMetricsInt();
					tempHeight = fontMetrics.descent - fontMetrics.ascent;
				}
			}
		}
		return tempHeight;
	}
	
	//获取某一行字的宽度
	private int getTextWidth(String text) {
		int tempWidth = 0;
		// A bitmap field with no bitmap font available falls through to TTF measuring.
		if (this._useBitmapFont && (this.font != null || GlobalData.font != null)) { //区分字体类型
			FontBitmap tfont = GlobalData.font;
			//如果有设置特殊的字符
			FontBitmap tempFont = this.font;
			if (tempFont != null) {
				tfont = tempFont;
			}
			//bitmap字体直接有缓存判断
			tempWidth = tfont.getStringWidth(text);
		} else {
			if (ttf != null && ttf.isLoadFinish()) {
				Paint paint = ttf.getPaint();
				paint.setTextSize(this._fontSize);
				tempWidth = (int)paint.measureText(text);
				//如果是斜体，则额外数量为字号的20%
				if ( ((_style >> 4) & 0x1) == 1 ) {
					tempWidth += (int)(0.2f * _fontSize);
				}
			}
		}
		// n characters have n − 1 gaps. "abc" with spacing 3 adds 6.
		if (this._characterSpace > 0) { //如果指定了字符间隙，需要手动添加
			if (text.length() > 1) {
				tempWidth += (text.length() - 1) * this._characterSpace;
			}
		}
		return tempWidth;
	}
	
	//更新图片字体的顶点
	private void updateBitmapVertex() {
		// Returns when no page buffers were built yet.
		if (_textLine == null || textureList.size() <= 0 ) {
			return;
		}
		FontBitmap tfont = GlobalData.font;
		//如果有设置特殊的字符
		FontBitmap tempFont = this.font;
		if (tempFont != null) {
			tfont = tempFont;
		}
		if (tfont == null) {
			return;
		}
		if (!tfont.isLoadFinish()) {
			return;
		}
		BaseInfo tempBaseInfo = this.getBaseInfo();
		//当前最新的位置
		float curPosx = tempBaseInfo.x;
		float curPosy = tempBaseInfo.y;
		//缩放参数
		float tempZoomX = tempBaseInfo.zoomX;
		float tempZoomY = tempBaseInfo.zoomY;
		//绘制范围
		TextureInfo backTempTextureInfo = null; //上个层次视图缓存信息
		if (this.parent != null) {
			backTempTextureInfo = this.parent.getViewportInfo();
		}
		// Positions are converted against the parent's viewport when it has one, otherwise against
		// the game size.
		int tempVpWidth = GlobalData.gameWidth;
		int tempVpHeight = GlobalData.gameHeight;
		if (backTempTextureInfo != null) {
			tempVpWidth = backTempTextureInfo.width;
			tempVpHeight = backTempTextureInfo.height;
		}
		// Spacing is scaled by zoom and truncated to whole pixels.
		int tempAddWidth = (int)(this._characterSpace * tempZoomX); //每个字符的间隔宽度
		
		float[] tempPoint = new float[4];//临时使用
		//重复利用循环控制变量
		int tempPage = this.textureList.size();
		// Per-page slot counters, walked in the same order as the build.
		int[] curIndex = new int[tempPage];
		for (tempPage = 0; tempPage < curIndex.length; tempPage++) {
			curIndex[tempPage] = 0;
		}
		int tempStrX = 0; //当前字在贴图页中的序号
		FontData tempData = null;
		for (int i = 0; i < this._textLine.size(); i++) {
			//描边
			int add = this._style == 1 ? 1 : 0;
			curPosx = tempBaseInfo.x + add;
			//计算y偏移位置
			curPosy = tempBaseInfo.y + i * getCharacterHeight() * tempZoomY + add;
			for (int j = 0; j < _textLine.get(i).length(); j++) {
				tempData = tfont.getCharInfo(_textLine.get(i).charAt(j));
				if (tempData == null) {
					continue;
				}
				tempPage = this.textureList.indexOf(tempData.page);
				// Skips a glyph whose page is not in the current build.
				if (tempPage < 0) { //防止数据出错
					continue;
				}
				tempStrX = curIndex[tempPage];
				// The four layers occupy consecutive 8-float blocks inside the glyph's 32 floats,
				// in the same order as the style index layers.
				if (this._style == 1) { //描边由4层实现（左上，右上，左下，右下）
					FloatBuffer tempBuffer = this.styleVertexList.get(tempPage);
					//按左上角，右上角，左下角，右下角顺序，以左上角为坐标原点进行顶点坐标设置
					tempPoint[0] = curPosx - 1; //左
					tempPoint[1] = curPosx - 1 + tempData.width * tempZoomX; //右
					tempPoint[2] = curPosy - 1; //上
					tempPoint[3] = curPosy - 1 + tempData.height * tempZoomY; //下
					ToolsUtil.getInstance().setCoordinateArray(tempBuffer, tempStrX * 4 * 2 * 4, tempPoint, tempVpWidth, tempVpHeight);
					
					tempPoint[0] = curPosx + 1; //左
					tempPoint[1] = curPosx + 1 + tempData.width * tempZoomX; //右
					tempPoint[2] = curPosy - 1; //上
					tempPoint[3] = curPosy - 1 + tempData.height * tempZoomY; //下
					ToolsUtil.getInstance().setCoordinateArray(tempBuffer, tempStrX * 4 * 2 * 4 + 4 * 2, tempPoint, tempVpWidth, tempVpHeight);
					
					tempPoint[0] = curPosx - 1; //左
					tempPoint[1] = curPosx - 1 + tempData.width * tempZoomX; //右
					tempPoint[2] = curPosy + 1; //上
					tempPoint[3] = curPosy + 1 + tempData.height * tempZoomY; //下
					ToolsUtil.getInstance().setCoordinateArray(tempBuffer, tempStrX * 4 * 2 * 4 + 4 * 2 * 2, tempPoint, tempVpWidth, tempVpHeight);
					
					tempPoint[0] = curPosx + 1; //左
					tempPoint[1] = curPosx + 1 + tempData.width * tempZoomX; //右
					tempPoint[2] = curPosy + 1; //上
					tempPoint[3] = curPosy + 1 + tempData.height * tempZoomY; //下
					ToolsUtil.getInstance().setCoordinateArray(tempBuffer, tempStrX * 4 * 2 * 4 + 4 * 2 * 3, tempPoint, tempVpWidth, tempVpHeight);
				} else if (this._style == 2) { //硬描边使用阴影实现
					FloatBuffer tempBuffer = this.styleVertexList.get(tempPage);
					//按左上角，右上角，左下角，右下角顺序，以左上角为坐标原点进行顶点坐标设置
					tempPoint[0] = curPosx + 1; //左
					tempPoint[1] = curPosx + 1 + tempData.width * tempZoomX; //右
					tempPoint[2] = curPosy + 1; //上
					tempPoint[3] = curPosy + 1 + tempData.height * tempZoomY; //下
					// The shadow layer uses the same slot offset as the main text.
					ToolsUtil.getInstance().setCoordinateArray(tempBuffer, tempStrX * 4 * 2, tempPoint, tempVpWidth, tempVpHeight);
				}
				FloatBuffer tempBuffer = this.vertexList.get(tempPage);
				//按左上角，右上角，左下角，右下角顺序，以左上角为坐标原点进行顶点坐标设置
				tempPoint[0] = curPosx; //左
				tempPoint[1] = curPosx + tempData.width * tempZoomX; //右
				tempPoint[2] = curPosy; //上
				tempPoint[3] = curPosy + tempData.height * tempZoomY; //下
				ToolsUtil.getInstance().setCoordinateArray(tempBuffer, tempStrX * 4 * 2, tempPoint, tempVpWidth, tempVpHeight);
				curIndex[tempPage] += 1;
				// Advances by the scaled glyph width plus the scaled spacing.
				curPosx += tempData.width * tempZoomX + tempAddWidth;
			}
		}
		//Buffer索引重置
		for (tempPage = 0; tempPage < curIndex.length; tempPage++) {
			this.vertexList.get(tempPage).position(0);
			if (this._style == 1 || this._style == 2) {
				this.styleVertexList.get(tempPage).position(0);
			}
		}
		// Marks the base class's refresh request as handled.
		this._needRefreshVertex = false;
	}
	
	//更新缓冲大小，传入值为需要的索引个数，更新后可以保证已传入大小的缓冲值可用
	private void updateIndexBufferSize(int size) {
		// Two bytes per short. The buffer is only replaced when too small, and its old contents
		// are not kept.
		if (this.indexBuffer == null) { //没有创建，直接创建一个
			ByteBuffer tb = ByteBuffer.allocateDirect(size * 2);
			tb.order(ByteOrder.nativeOrder());
			this.indexBuffer = tb.asShortBuffer();
		} else {
			if (this.indexBuffer.capacity() < size) {
				ByteBuffer tb = ByteBuffer.allocateDirect(size * 2);
				tb.order(ByteOrder.nativeOrder());
				this.indexBuffer = tb.asShortBuffer();
			}
		}
	}
	
	//销毁当前对象
	@Override
	public void destroy() {
		// After this, the lists and fonts are null.
		super.destroy();
		if (_textLine != null) {
			_textLine.clear();
			_textLine = null;
		}
		if (textureList != null) {
			textureList.clear();
			textureList = null;
		}
		if (coordinateList != null) {
			coordinateList.clear();
			coordinateList = null;
		}
		if (vertexList != null) {
			vertexList.clear();
			vertexList = null;
		}
		if (indicesList != null) {
			indicesList.clear();
			indicesList = null;
		}
		if (styleCoordinateList != null) {
			styleCoordinateList.clear();
			styleCoordinateList = null;
		}
		if (styleVertexList != null) {
			styleVertexList.clear();
			styleVertexList = null;
		}
		if (styleIndicesList != null) {
			styleIndicesList.clear();
			styleIndicesList = null;
		}
		indexBuffer = null;
		ttf = null;
	}
	
	//渲染当前帧
	@Override
	public void draw() {
		if (!this.isVisible()) {
			return;
		}
		if (this.opacity <= 0) {
			return;
		}
		if (!needDraw()) {
			return;
		}
		// During drawText the field holds getOpacity()'s value. The stored value is put back at
		// the end.
		float oldOpacity = this.opacity;
		this.opacity = this.getOpacity();
		//绘制范围
		boolean ncs = this.parent instanceof ContainerLogic && ((ContainerLogic)this.parent).needScissor();
		TextureInfo ti = null; //视图缓存信息
		if (this.parent != null) {
			ti = this.parent.getViewportInfo();
		}
		if (ti != null) {
			// An ID of −1 leaves the current framebuffer bound but still sets the parent's
			// viewport size.
			if (ti.ID != -1) {
				//绑定帧缓存
				GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, ti.ID);
			}
			//设置视口大小
			GLES20.glViewport(0, 0, ti.width, ti.height);
		}
		if (ncs) {
			openScissor();
		}
		drawText();
		if (ncs) {
			closeScissor();
		}
		// Restores the default framebuffer and the scaled screen viewport.
		if (ti != null) {
			//恢复帧缓存，绘制完毕
			GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
			//恢复视口大小
			GLES20.glViewport(GlobalData.globalOffsetX,GlobalData.globalOffsetY,(int)(GlobalData.gameWidth*GlobalData.globalZoom),(int)(GlobalData.gameHeight*GlobalData.globalZoom));
		}
		this.opacity = oldOpacity;
	}
	
	//获取控件高
	@Override
	public int getHeight() {
		// An explicit show height wins. For TTF the base-class value is returned.
		int tempHeight = super.getHeight();
		if (this._showHeight > 0) {
			tempHeight = this._showHeight;
		} else {
			if (this._useBitmapFont) {
				FontBitmap tempFont = null;
				if (this.font == null) {
					if (GlobalData.font != null) {
						if (GlobalData.font.isLoadFinish()) {
							tempFont = GlobalData.font;
						} else {
							return tempHeight;
						}
					} else {
						return tempHeight;
					}
				} else {
					if (this.font.isLoadFinish()) {
						tempFont = this.font;
					} else {
						return tempHeight;
					}
				}

				// Counts only explicit newlines, not wrapped rows. Until the font loads, the base
				// value is returned.
				String[] text = this._showText.split("\n");
				tempHeight = tempFont.getFontCharHeight() * text.length;
			} 
		}
		return tempHeight;
	}

	public int[] getTextSize() {
		// Re-runs line analysis on every call.
		analyseText();
		int[] textSize = {0, 0};
		if (_textLine != null && _textLine.size() > 0) {
			int charHeight = getCharacterHeight();
			int tempSize = this._textLine.size();
			// Height is rows × pitch, and width is the widest row.
			textSize[1] = charHeight * tempSize;
			for (int i = 0; i < tempSize; i++) {
				int tempWidth = getTextWidth(_textLine.get(i));
				if (textSize[0] < tempWidth) { //如果检查的宽度比之前的大，则更改宽度
					textSize[0] = tempWidth;
				}
			}
			//描边需要更新宽高
			if (this._style == 1) {
				// Outline padding: style 1 spreads ±1, so it adds 2 in each axis. Style 2 adds 1.
				// Example: rows 80 and 100 wide, pitch 24, style 1 gives 102 × 50.
				textSize[0] += 2;
				textSize[1] += 2;
			} else if (this._style == 2) {
				textSize[0] += 1;
				textSize[1] += 1;				
			}
		}
		return textSize;
	}
	
	//获取控件宽
	@Override
	public int getWidth() {
		// An explicit show width wins. A bitmap font measures the whole unwrapped text. For TTF
		// the base value is returned.
		int tempWidth = super.getWidth();
		if (this._showWidth > 0) {
			tempWidth = this._showWidth;
		} else if (this._useBitmapFont) {
			FontBitmap tempFont = null;
			if (this.font == null) {
				if (GlobalData.font != null) {
					if (GlobalData.font.isLoadFinish()) {
						tempFont = GlobalData.font;
					} else {
						return tempWidth;
					}
				} else {
					return tempWidth;
				}
			} else {
				if (this.font.isLoadFinish()) {
					tempFont = this.font;
				} else {
					return tempWidth;
				}
			}
			tempWidth = tempFont.getStringWidth(this._showText);
		} 
		return tempWidth;
	}
	
	
	/**
	 * setCharacterSpace(设置字间距)
	 * @param characterSpace
	 * void
	 */
	public void setCharacterSpace(int characterSpace) {
		// Skips an unchanged value so no rebuild is triggered.
		if (this._characterSpace == characterSpace) { //需要做一个效验，防止重复设置
			return;
		}
		this._characterSpace = characterSpace;
		this._needBuildText = true;
	}
	
	/**
	 * setFont(设置字体)
	 		FontFreeType为TTF字体，FontBitmap为图片字体，传入null时恢复默认字体
	 		
	 * @param newFont
	 * void
	 */
	public void setFont(Font newFont) {
		//字体改变后需要重新生成文本
		this._needBuildText = true;
		// Each call resets the field to TTF first. The branches below may turn bitmap glyphs back
		// on.
		this._useBitmapFont = false;
		// null brings back the default font and the font type chosen in the constructor. Passing a
		// FontBitmap switches to bitmap glyphs even for a field created for TTF.
		if (newFont == null && this._isBitmapFont) {
			this._useBitmapFont = true;
			this.font = null;
		}
		
		if( newFont instanceof FontFreeType ) {
			this.ttf = (FontFreeType)newFont;
		} else if( newFont instanceof FontBitmap ) {
			//指定bitmap字体，则更新
			this.font = (FontBitmap)newFont;
			this._useBitmapFont = true;
		} else if (!this._useBitmapFont) {
			this.ttf = GlobalData.defaultTTF;
		}
	}
	
	
	/**
	 * setShowText(设置显示的文字)
	 * void
	 * @param showText
	 */
	public void setShowText(String showText) {
		// Identical text does not trigger a rebuild.
		if (this._showText.equals(showText)) { //如果改变后文字相同，无需重新生成
			return;
		}
		this._showText = showText;
		this._needBuildText = true;
	}
	
	@Override
	public void setSize(int width, int height) {
		// Every call triggers a rebuild, even with unchanged values.
		this._showWidth = width;
		this._showHeight = height;
		this._needBuildText = true;
	}
	
	/**
	 * setStyle(设置字体样式描述)
	 * @param style 0：无描边 1：普通描边（四角偏移绘制） 2：硬描边（右下角阴影）
	 				 TTF字体另按位控制：第2位加粗，第3位下划线，第4位斜体
	 * @param styleColor 描边颜色，ARGB格式，例如：0xff00ff00
	 * @param styleWeight 下划线宽度,像素为单位
	 * void
	 */
	public void setStyle(int style, int styleColor, int styleWeight) {
		// A rebuild is triggered only when style, colour or weight differ.
		if (this._styleColor == styleColor && this._style == style && this._styleWeight == styleWeight) {
			return;
		}
		this._style = style;
		this._styleColor = styleColor;
		this._styleWeight = styleWeight;
		this._needBuildText = true;
	}
	
	
	/**
	 * setTextColor(设置字体颜色)
	 * ARGB的颜色格式，TTF字体需要重新生成文本
	 * void
	 * @param color
	 */
	public void setTextColor(int color) {
		// Bitmap glyphs are tinted with this colour at draw time. Only TTF, which bakes the colour
		// into its bitmap, needs a rebuild.
		this._fontColor = color;
		if (!this._useBitmapFont) {
			this._needBuildText = true;
		}
	}
	
	
	/**
	 * setTextFontSize(设置字体大小和行高)
	 * @param fontSize
	 * @param lineHeight
	 * void
	 */
	public void setTextFontSize( int fontSize, int lineHeight ) {
		// Either value changing affects layout, so both are compared.
		if( _fontSize == fontSize && _lineHeight == lineHeight ) {
			return;
		}
		_fontSize = fontSize;
		_lineHeight = lineHeight;
		_needBuildText = true;
	}
	
	@Override
	public void switchFontType(Font font) {
		//如果未开启字体控制功能，直接返回
		if (!enableFontControl) {
			// Fields created without font control keep their font.
			return;
		}
		
		setFont( font );
	}

	@Override
	public void update() {
		// The rebuild runs before the base update, so it sees the new text and any vertex refresh
		// the build requested.
		this.buildText(); //更新文字内容
		super.update();
	}
	
	@Override
	protected void updateVertex() {
		// TTF uses the base quad for its single texture. Bitmap fonts need per-glyph positions.
		if (!this._useBitmapFont) { //ttf字体
			super.updateVertex();
		} else { //图片字体
			updateBitmapVertex();
		}
	}
	
}
