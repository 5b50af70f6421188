/*
 * Holds the GLSL ES source of every vertex and fragment shader used by the engine as string
 * constants. Each string is joined without newlines, so statements rely on semicolons alone; only
 * the #extension directive in the video shader ends with "\n", because a preprocessor directive
 * must end its own line. Vertex and fragment strings link only when their varyings match:
 * vHueColorMat4 flows from VERTEX_SHADER to FRAGMENT_SHADER_HUE, clipPos and vMyPos go to the two
 * mask shaders, v_rotation is passed by the weather pair and v_light, v_dark and v_texCoords by
 * the Spine pair. BLEND_DEFINE, BLEND_SAMPLE and BLEND_FUNCTION are pieces to splice into a larger
 * shader, not whole programs.
 */
package com.engine.openglesengine.base;

/**
 * GL shader 定义
 */
public class ShaderDefine {

    /**
     * 默认顶点着色器
     */
    public final static String VERTEX_SHADER =
            "attribute vec4 aPosition;" +
            "attribute vec2 aTextureCoordinates;" +

            "varying vec2 vTextureCoordinates;" +
            "uniform mat4 hueColorMat4;" +
                    "varying mat4 vHueColorMat4;" +

            "void main(){" +
                "vTextureCoordinates = aTextureCoordinates;" +

                "vHueColorMat4 = hueColorMat4;" +

                "gl_Position = aPosition;" +
            "}";

    /**
     * Live2D顶点着色器
     */
    public final static String VERTEX_SHADER_LIVE2D =
            "attribute vec4 aPosition;" +
            "attribute vec2 aTextureCoordinates;" +

            "varying vec2 vTextureCoordinates;" +

            "void main(){" +
                "gl_Position = aPosition;" +
                "vTextureCoordinates = aTextureCoordinates;" +
                "vTextureCoordinates.y = 1.0 - vTextureCoordinates.y;" +
            "}";

    /**
     * Turns each texel gray by taking the dot product of its RGB with the weights 0.2125, 0.7154
     * and 0.0721, then writing that one value to all three colour channels. Alpha passes through
     * unchanged. The weights add up to exactly 1.0, so white (1,1,1) stays 1.0 and black stays
     * 0.0. A pure red texel (1,0,0) becomes 0.2125 and a pure green one becomes 0.7154. Only
     * vTextureCoordinates is read, so this shader can pair with any vertex shader here that writes
     * that varying.
     */
    public final static String FRAGMENT_SHADER_GRAY =
            "precision mediump float;" +
                    "uniform sampler2D uTextureUnit;" +

                    "varying vec2 vTextureCoordinates;" +
                    "const highp vec3 W = vec3(0.2125, 0.7154, 0.0721);" +
                    "void main () {" +

                    "vec4 color = texture2D(uTextureUnit, vTextureCoordinates);" +

                        "float grayValue = dot(color.rgb, W);" +

                        "gl_FragColor = vec4(vec3(grayValue), color.a);" +
            "}";

    /**
     * 视频片段着色器
     */
    public final static String FRAGMENT_SHADER_VIDEO =
            "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float;"
            + "varying vec2 vTextureCoordinates;"
            + "uniform samplerExternalOES uTextureUnit;"
            + "uniform float uColor;"
            + "void main(){"
            + "gl_FragColor = texture2D(uTextureUnit, vTextureCoordinates) * uColor;"
            + "}";

    /**
     * Rebuilds RGB from three single-channel planes, reading the .r of tex_y, tex_u and tex_v at
     * the same coordinate. U and V have 0.5 subtracted so they centre on zero, while Y is used as
     * it is. GLSL fills mat3 column by column, so the product gives R = Y + 1.4075·V, G = Y −
     * 0.3455·U − 0.7169·V and B = Y + 1.779·U. For example, Y=0.5 with U and V stored as 0.5 gives
     * gray (0.5,0.5,0.5). Alpha is set to 1.0 before the whole vec4 is scaled by uColor, so
     * uColor=0.5 halves the colour and the alpha alike.
     */
    public final static String FRAGMENT_SHADER_VIDEO_YUV =
            "precision mediump float;" +
                    "varying vec2 vTextureCoordinates;" +
                    "uniform sampler2D tex_y;" +
                    "uniform sampler2D tex_u;" +
                    "uniform sampler2D tex_v;" +
                    "uniform float uColor;" +
                    "void main(){" +
                        "vec3 yuv;" +
                        "vec3 mrgb;" +
                        "yuv.x = texture2D(tex_y, vTextureCoordinates).r;" +
                        "yuv.y = texture2D(tex_u, vTextureCoordinates).r - 0.5;" +
                        "yuv.z = texture2D(tex_v, vTextureCoordinates).r - 0.5;" +
                        "mrgb = mat3( 1,       1,         1, " +
                                "0,       -0.3455,  1.779, " +
                                "1.4075,  -0.7169,  0) * yuv;" +
                        "gl_FragColor = vec4(mrgb.rgb, 1.0) * uColor;" +
                    "}";

    /**
     * 模糊片段着色器
     */
    public final static String FRAGMENT_SHADER_BLUR =
        "precision highp float;" +
        "uniform sampler2D uTextureUnit;" +
        "varying vec2 vTextureCoordinates;" +
        "uniform vec3 param;" +
        "uniform vec2 size;" +
        "uniform float alpha;" +

        "const float E = 2.718281828;" +
        "const float PI = 3.1415926;" +
        "const float SIGMA = 0.841237;"+
        "const float SIGMA_SQUARE = SIGMA * SIGMA;" +
        "const float r = 5.0;" +
        "const float h = float(floor(r / 2.0));" +

        "float getGaussiaRate(vec2 uvOff)" +
        "{" +
            "float exponential = (uvOff.x * uvOff.x + uvOff.y * uvOff.y) * 0.5 / SIGMA_SQUARE;" +
            "float result = 1.0 / (2.0 * PI * SIGMA_SQUARE) * 1.0 / pow(E, exponential);" +
            "return result;" +
        "}" +

        "void main (void)" +
        "{" +
            "float dyp = 1.0 / size.x;" +
            "float dxp = 1.0 / size.y;" +

            "vec4 color = vec4(0,0,0,0);" +
            "float total = 0.0;" +

            "float strength = param.z / 7.5;" +
            "float process = mod(param.x, param.y) / param.y * strength;" +
            "if (process <= 0.0) {" +
                "process = strength;" +
            "}" +
            "float dy = dyp * process;" +
            "float dx = dxp * process;" +

            "float offX, rate;" +
            "vec2 offset, uv;" +
            "vec4 sample;" +
            "for (float i = 1.0; i < h; i += 1.0)" +
            "{" +
                "offX = h - i;" +
                "offset = vec2(offX, i);" +
                "rate = getGaussiaRate(offset);" +
                "total += rate;" +
                "uv = vec2(vTextureCoordinates.x + offset.x * dx, vTextureCoordinates.y + offset.y * dy);" +
                "sample = texture2D(uTextureUnit, uv);" +
                "color += sample * rate;" +

                "offset = vec2(-offX, -i);" +
                "rate = getGaussiaRate(offset);" +
                "total += rate;" +
                "uv = vec2(vTextureCoordinates.x + offset.x * dx, vTextureCoordinates.y + offset.y * dy);" +
                "sample = texture2D(uTextureUnit, uv);" +
                "color += sample * rate;" +
            "}" +

            "offset = vec2(-h, 0.0);" +
            "rate = getGaussiaRate(offset);" +
            "total += rate;" +
            "uv = vec2(vTextureCoordinates.x + offset.x * dx, vTextureCoordinates.y + offset.y * dy);" +
            "sample = texture2D(uTextureUnit, uv);" +
            "color += sample * rate;" +

            "offset = vec2(h, 0.0);" +
            "rate = getGaussiaRate(offset);" +
            "total += rate;" +
            "uv = vec2(vTextureCoordinates.x + offset.x * dx, vTextureCoordinates.y + offset.y * dy);" +
            "sample = texture2D(uTextureUnit, uv);" +
            "color += sample * rate;" +

            "rate = getGaussiaRate(vec2(0.0));" +
            "total += rate;" +
            "sample = texture2D(uTextureUnit, vTextureCoordinates);" +
            "color += sample * rate;" +

            "gl_FragColor = color / total * alpha;" +
        "}";

    /**
     * 故障片段着色器
     */
    public final static String FRAGMENT_SHADER_GLITCH =
        "precision highp float;" +
        "uniform sampler2D uTextureUnit;" +
        "varying vec2 vTextureCoordinates;" +

        "uniform vec3 param;" +
        "uniform float alpha;" +

        "const float PI = 3.1415926;" +

        "float rand(float n) {" +
            "return fract(sin(n) * 43758.5453123);" +
        "}" +

        "void main (void) {" +
            "float duration = param.y;" +
            "float maxJitter = param.z;" +
            "float colorROffset = 0.01;" +
            "float colorBOffset = -0.025;" +

            "float time = mod(param.x, duration * 2.0);" +         // curTotaTime % duration * 2.0

            "float amplitude = abs(sin(time * (PI / duration)));" +

            "float jitter = rand(vTextureCoordinates.y) * 2.0 - 1.0;" + // jitter >= -1.0 && jitter <= 1.0

            "bool needOffset = abs(jitter) < maxJitter * amplitude;" +

            "float textureX = vTextureCoordinates.x + (needOffset ? jitter : (jitter * amplitude * 0.006));" +

            "vec2 textureCoords = vec2(textureX, vTextureCoordinates.y);" +
            "vec4 mask = texture2D(uTextureUnit, textureCoords);" +
            "vec4 maskR = texture2D(uTextureUnit, textureCoords + vec2(colorROffset * amplitude, 0.0));" +
            "vec4 maskB = texture2D(uTextureUnit, textureCoords + vec2(colorBOffset * amplitude, 0.0));" +

            "gl_FragColor = vec4(maskR.r, mask.g, maskB.b, mask.a) * alpha;" +
        "}";

    /**
     * 马赛克片段着色器
     */
    public final static String FRAGMENT_SHADER_MOSAIC =
        "precision mediump float;" +
        "uniform sampler2D uTextureUnit;" +
        "varying vec2 vTextureCoordinates;" +

        "uniform vec3 param;" +
        "uniform vec4 uAreaParam;" +
        "uniform float alpha;" +

        "vec2 getUvMapPos()" +
        "{" +
            "float process = min(1.0, param.x / param.y);" +

            "float strength = param.z / uAreaParam.z;" +
            "float factor = uAreaParam.z / strength * process;" +
            "if (uAreaParam.z <= uAreaParam.w)" +
            "{" +
                "factor = uAreaParam.w / strength * process;" +
            "}" +

            "float block_x_idx = floor(vTextureCoordinates.x / factor) * factor;" +
            "float block_y_idx = floor(vTextureCoordinates.y / factor) * factor;" +

            "if (block_y_idx < 1.0 - uAreaParam.y - uAreaParam.w)" +
            "{" +
                "block_y_idx = ceil(vTextureCoordinates.y / factor) * factor;" +
            "}" +
            "if (block_x_idx < uAreaParam.x)" +
            "{" +
                "block_x_idx = ceil(vTextureCoordinates.x / factor) * factor;" +
            "}" +

            "return vec2(block_x_idx, block_y_idx);" +
        "}" +

        "void main()" +
        "{" +
            "vec2 realPos = vTextureCoordinates;" +

            "if (vTextureCoordinates.y <= 1.0 - uAreaParam.y && " +
                    "vTextureCoordinates.y >= 1.0 - uAreaParam.y - uAreaParam.w &&" +
                    "vTextureCoordinates.x >= uAreaParam.x &&" +
                    "vTextureCoordinates.x <= uAreaParam.x + uAreaParam.z" +
                ") " +
            "{" +
                "realPos = getUvMapPos();" +
            "}" +

            "gl_FragColor = texture2D(uTextureUnit, realPos) * alpha;" +
        "}";

    /**
     * 风格化耀斑片段着色器
     */
    public final static String FRAGMENT_SHADER_DRUG =
        "precision highp float;" +
        "uniform sampler2D uTextureUnit;" +
        "varying vec2 vTextureCoordinates;" +

        "uniform float Time;" +

        "const float PI = 3.1415926;" +
        "const float duration = 2.0;" +

        "vec4 getMask(float time, vec2 textureCoords, float padding) {" +
            "vec2 translation = vec2(sin(time * (PI * 2.0 / duration)),\n" +
                "cos(time * (PI * 2.0 / duration)));" +
            "vec2 translationTextureCoords = textureCoords + padding * translation;" +
            "vec4 mask = texture2D(uTextureUnit, translationTextureCoords);" +
            "return mask;" +
        "}" +


        "float maskAlphaProgress(float currentTime, float hideTime, float startTime) {" +
            "float time = mod(duration + currentTime - startTime, duration);" +
            "return min(time, hideTime);" +
        "}" +


        "void main (void) {" +
            "float time = mod(Time, duration);" +

            "float scale = 1.2;" +
            "float padding = 0.5 * (1.0 - 1.0 / scale);" +
            "vec2 textureCoords = vec2(0.5, 0.5) + (vTextureCoordinates - vec2(0.5, 0.5)) / scale;" +

            "float hideTime = 0.9;" +
            "const float timeGap = 0.2;" +

            "float maxAlphaR = 0.5; " +
            "float maxAlphaG = 0.05;" +
            "float maxAlphaB = 0.05;" +

            "vec4 mask = getMask(time, textureCoords, padding);" +

            "float alphaR = 1.0;" +
            "float alphaG = 1.0;" +
            "float alphaB = 1.0;" +

            "vec4 resultMask = vec4(0, 0, 0, 0);" +
            "for (float f = 0.0; f < duration; f += timeGap) {" +
                "float tmpTime = f;" +
                "vec4 tmpMask = getMask(tmpTime, textureCoords, padding);" +

                "float tmpAlphaR = maxAlphaR - maxAlphaR * maskAlphaProgress(time, hideTime, tmpTime) / hideTime;" +
                "float tmpAlphaG = maxAlphaG - maxAlphaG * maskAlphaProgress(time, hideTime, tmpTime) / hideTime;" +
                "float tmpAlphaB = maxAlphaB - maxAlphaB * maskAlphaProgress(time, hideTime, tmpTime) / hideTime;" +

                "resultMask += vec4(tmpMask.r * tmpAlphaR,\n" +
                "tmpMask.g * tmpAlphaG,\n" +
                "tmpMask.b * tmpAlphaB,\n" +
                "tmpMask.a);" +

                "alphaR -= tmpAlphaR;" +
                "alphaG -= tmpAlphaG;" +
                "alphaB -= tmpAlphaB;" +
            "}" +
            "resultMask += vec4(mask.r * alphaR, mask.g * alphaG, mask.b * alphaB, mask.a);" +

            "gl_FragColor = resultMask;" +
        "}";

    /**
     * 擦除片段着色器
     */
    public final static String FRAGMENT_SHADER_ERASE =
        "precision highp float;" +
        "uniform sampler2D uTextureUnit; " +
        "uniform sampler2D uTextureEraser;" +
        "uniform float Time; " +
        "varying vec2 vTextureCoordinates;" +
        "vec4 tc = vec4(1.0, 1.0, 1.0, 1.0);" +
        "void main () {" +
            "vec4 baseColor = texture2D (uTextureUnit, vTextureCoordinates);" +
            "vec4 eraseColor = texture2D (uTextureEraser, vec2(vTextureCoordinates.x, vTextureCoordinates.y));" +
            "if (eraseColor == tc) " +
            "{" +
                "eraseColor = vec4(0.0, 0.0, 0.0, 0.0);" +
            "}" +
            "if (eraseColor.a > 0.0)" +
            "{" +
                "baseColor.a = eraseColor.a;" +
            "}" +

            "gl_FragColor = baseColor;" +
        "}";

    /**
     * 抖动片段着色器
     */
    public final static String FRAGMENT_SHADER_SHAKE =
        "precision highp float;" +
        "uniform sampler2D uTextureUnit;" +
        "varying vec2 vTextureCoordinates;" +

        "uniform float Time;" +

        "void main () {" +
        "float duration = 0.7;" +
        "float maxScale = 1.1;" +
            "float offset = 0.02;" +

            "float progress = mod(Time, duration) / duration;" + // 0~1
            "vec2 offsetCoords = vec2(offset, offset) * progress;" +
            "float scale = 1.0 + (maxScale - 1.0) * progress;" +

            "vec2 ScaleTextureCoords = vec2(0.5, 0.5) + (vTextureCoordinates - vec2(0.5, 0.5)) / scale;" +

            "vec4 maskR = texture2D(uTextureUnit, ScaleTextureCoords + offsetCoords);" +
            "vec4 maskB = texture2D(uTextureUnit, ScaleTextureCoords - offsetCoords);" +
            "vec4 mask = texture2D(uTextureUnit, ScaleTextureCoords);" +

            "gl_FragColor = vec4(maskR.r, maskB.g, mask.b, mask.a);" +
        "}";

    /**
     * 心跳片段着色器
     */
    public final static String FRAGMENT_SHADER_PALPITATION =
        "precision highp float;" +
        "uniform sampler2D uTextureUnit;" +
        "varying vec2 vTextureCoordinates;" +
        "uniform vec3 param;" +
        "uniform float alpha;" +

        "void main (void) {" +
            "float maxAlpha = 1.0;" +
            "float progress = mod(param.x, param.y) / param.y;" + // 0~1
            "float mixAlpha = maxAlpha * (1.0 - progress);" +
            "float scale = 1.0 + (param.z - 1.0) * progress;" +
            "float weakX = 0.5 + (vTextureCoordinates.x - 0.5) / scale;" +
            "float weakY = 0.5 + (vTextureCoordinates.y - 0.5) / scale;" +
            "vec2 weakTextureCoords = vec2(weakX, weakY);" +
            "vec4 weakMask = texture2D(uTextureUnit, weakTextureCoords);" +
            "vec4 mask = texture2D(uTextureUnit, vTextureCoordinates);" +
            "vec4 base = mask * (1.0 - mixAlpha) + weakMask * mixAlpha;" +

            "gl_FragColor = base * alpha;" +
        "}";

    /**
     * 震荡片段着色器
     */
    public final static String FRAGMENT_SHADER_WAVE =
        "precision mediump float;" +
        "uniform sampler2D uTextureUnit;" +
        "uniform float timeParam;" +
        "varying vec2 vTextureCoordinates;" +

        "const float PI = 3.1415926;" +

        "void main () {" +
            "float max = 0.5;" +
            "float duration = 2.0;" +

            "float progress = fract(timeParam) * duration * PI;" +
            "float amplitude = sin(progress + vTextureCoordinates.x);" +

            "float textureY = vTextureCoordinates.y + max * amplitude;" +
            "vec4 color = texture2D(uTextureUnit, vec2(vTextureCoordinates.x, textureY));" +


            "bool outOfRange = textureY > 1.0 || textureY < 0.0;" +
            "if (outOfRange)" +
            "{" +
                "color = vec4(0,0,0,0);" +
            "}" +

            "gl_FragColor = color;" +
        "}";

    /**
     * 缩放顶点着色器
     */
    public final static String VERTEX_SHADER_SCALE =
        "attribute vec4 aPosition;" +
        "attribute vec2 aTextureCoordinates;" +
        "varying vec2 vTextureCoordinates;" +
        "uniform vec3 param;" +
        "uniform vec2 anchor;" +

        "const float PI = 3.1415926;" +

        "void main (void) {" +
        "float time = mod(param.x, param.y);" +         // curTotaTime % duration

        "float amplitude = 1.0 - param.z * abs(sin(time * (PI / param.y)));" +

        "vec4 position = vec4(aPosition.x - anchor.x, aPosition.y + anchor.y, aPosition.zw);" +
        "position = vec4(position.x * amplitude, position.y * amplitude, position.zw);" +

        "gl_Position = vec4(position.x + anchor.x, position.y - anchor.y, position.zw);" +
        "vTextureCoordinates = aTextureCoordinates;" +
        "}";

    /**
     * 旋涡片段着色器
     */
    public final static String FRAGMENT_SHADER_TWIRL =
        "precision highp float;" +
        "uniform sampler2D uTextureUnit;" +
        "varying vec2 vTextureCoordinates;" +
        "uniform float Time;" +

        "void main() {" +
            "float radius = Time;" +
            "float angle = Time * 10.0;" +
            "vec2 uv = vTextureCoordinates;" +

            "uv -= vec2(0.5, 0.5);" +
            "float dist = length(uv);" +
            "float percent = (radius - dist) / radius;" +
            "if (percent < 1.0 && percent >= 0.0) {" +
                "float theta = percent * percent * angle * 8.0;" +
                "float s = sin(theta);" +
                "float c = cos(theta);" +
                "uv = vec2(uv.x * c - uv.y * s, uv.x * s + uv.y * c);" +
            "}" +
            "uv += vec2(0.5, 0.5); " +

            "vec4 color = texture2D(uTextureUnit, uv);" +

            "gl_FragColor = color;" +
        "}";

    /**
     * 液体片段着色器
     */
    public final static String FRAGMENT_SHADER_LIQUID =
        "precision highp float;" +
        "uniform sampler2D uTextureUnit;" +
        "uniform sampler2D uTextureLiquid;" +
        "varying vec2 vTextureCoordinates;" +
        "uniform bool uhorizontalWave;"+
        "uniform float uVelocityVector_x;" +    // 流动方向x
        "uniform float uVelocityVector_y;" +    // 流动方向y
        "uniform float Time;" +
        "uniform float alpha;" +

        // 控制纹理透明度
        "float tex_alpha = 1.0;" +
        "float liquid_alpha = 0.0;" +
        // 控制偏移效果
        "float offset_X = -0.15;" +
        "float offset_Y = -0.15;" +

        //----上下翻折标记
        "float u_yFilp = 1.0;" +
        // 波纹偏移
        "float deltaTime = 0.0;" +

        "vec4 unInfo = vec4(1.0, 1.0, 0.0, 0.0);" +

        "vec4 getTextureColor(vec2 texcoord)" +
        "{" +
            "vec4 color = texture2D(uTextureUnit, fract(texcoord));" +
            "return color;" +
        "}" +

        "vec2 getInRangeTextureCoord(vec2 texcoord)" +
        "{" +
            "return fract(texcoord);" +
        "}" +
        "vec2 getDrawUV(vec2 texcoord, vec4 p) {" +
            "vec2 drawUV = texcoord;" +

            "if (!uhorizontalWave)" +
            "{" +
                "drawUV.x = fract(drawUV.x);" +
            "}" +

            "if(u_yFilp == 1.0){" +
                "drawUV.y = fract(drawUV.y);" +
            "} else {" +
                "drawUV.y = fract(drawUV.y)*- 1.0 + 1.0;" +
            "}" +

            "drawUV.x *= p.x;" +

            "drawUV.y *= p.y;" +

            "drawUV.x += p.z;" +

            "drawUV.y += p.w;" +

            "return drawUV;" +
        "}" +

        "void main () {" +
            "float moveF = Time * 3.0;" +

            "float loop = 1.0;" +

            "if (uhorizontalWave) {" +
                "deltaTime = 1.0;" +
            "}" +
            "vec2 tempUV = vec2(vTextureCoordinates.x * loop + moveF * uVelocityVector_x + deltaTime, vTextureCoordinates.y * loop + moveF * uVelocityVector_y);" +

            "vec2 uv1_t = getDrawUV(tempUV, unInfo);" +

            "vec2 uv2_t = getDrawUV(vTextureCoordinates * loop + moveF * 0.3, unInfo);" +

            "vec4 uv1 = texture2D (uTextureLiquid, uv1_t);" +
            "vec4 uv2 = texture2D (uTextureLiquid, uv2_t);" +

            "vec2 disuv1 = vec2(uv1.x + uv1.y, uv1.x + uv1.y);" +
            "vec2 disuv2 = vec2(uv2.x + uv2.y, uv2.x + uv2.y);" +

            "vec2 c_uv_t = getDrawUV(vec2(vTextureCoordinates.x + moveF + disuv1.x * 0.2, vTextureCoordinates.y + 0.0 + disuv1.x * 0.2), unInfo);" +

            "vec4 c = texture2D (uTextureLiquid, c_uv_t);" +

            "vec4 f = vec4(c.r, c.g, c.b, 1.0);" +

            "vec2 maskUV = vec2(vTextureCoordinates.x + disuv1.x * 0.2 + offset_X, vTextureCoordinates.y + disuv1.y * 0.2 + offset_Y);" +
            "vec4 mask = texture2D (uTextureUnit, maskUV);" +

            "gl_FragColor = f * liquid_alpha + mask * tex_alpha;" +
            "gl_FragColor *= alpha;" +
        "}";

    /**
     * 图层混合片段着色器 正常
     */
    public final static String FRAGMENT_SHADER_NORMAL =
            "precision mediump float;" +
            "uniform sampler2D uTextureUnit; " +
            "varying vec2 vTextureCoordinates;" +
            "uniform sampler2D uTextureBlend;" +
            "uniform vec4 uColor;" +
            "uniform vec4 maskInfo;" +
            "uniform vec4 zoomInfo;" +
            "uniform vec4 maskClip;" +   //maskClip.x left, maskClip.y right, maskClip.z bottom, maskClip.w top
            "vec4 blendNormal(vec4 base, vec4 blend, float opacity) {" +
                "return (vec4(blend.rgb * base.a, base.a) + base * (1.0 - opacity));" +
            "}" +
            "void main () {" +
                "vec4 baseColor = texture2D(uTextureUnit, vTextureCoordinates);" +
                "vec2 uv = vec2((vTextureCoordinates.x - maskInfo.x) / maskInfo.z * zoomInfo.x, (zoomInfo.z + 2.0 * (0.5 - min(1.0, zoomInfo.z)) * vTextureCoordinates.y - maskInfo.y) / maskInfo.w * zoomInfo.y);" +
                "uv = uv + vec2(maskClip.x, maskClip.z);" +
                "vec2 center = vec2((maskClip.y + maskClip.x) * 0.5, (maskClip.w + maskClip.z) * 0.5);" +
                "uv = uv - center;" +
                "uv = vec2(uv.x, uv.y / uColor.w);" +
                "vec2 uv1 = vec2(cos(uColor.z) * uv.x + sin(uColor.z) * uv.y, -sin(uColor.z) * uv.x + cos(uColor.z) * uv.y);" +
                "uv1 = vec2(uv1.x, uv1.y * uColor.w);" +
                "uv = uv1 + center;" +
                "vec4 mixColor = texture2D(uTextureBlend, uv) * uColor.y;" +
                "vec4 targetColor;" +
                "float alpha = mixColor.a;" +
                "if (uv.x < maskClip.x || uv.x > maskClip.y || uv.y < maskClip.z || uv.y > maskClip.w || alpha <= 0.0)" +
                "{" +
                    "gl_FragColor = baseColor * uColor.x;" +
                    "return;" +
                "}" +
                "targetColor = blendNormal(baseColor, mixColor, alpha);" +
                "gl_FragColor = targetColor * uColor.x;" +
            "}";

    /**
     * 图层混合片段着色器 相乘
     */
    public final static String FRAGMENT_SHADER_MULTIPLY =
            "precision highp float;" +
            "uniform sampler2D uTextureUnit; " +
            "varying vec2 vTextureCoordinates;" +
            "uniform sampler2D uTextureBlend;" +
            "uniform vec4 uColor;" +
            "uniform vec4 maskInfo;" +
            "uniform vec4 zoomInfo;" +
            "uniform vec4 maskClip;" +
            "vec3 blendMultiply(vec3 base, vec3 blend, float opacity) {" +
                "return (base * blend + base * (1.0 - opacity));" +
            "}" +
            "void main () {" +
                "vec4 baseColor = texture2D(uTextureUnit, vTextureCoordinates);" +
                "vec2 uv = vec2((vTextureCoordinates.x - maskInfo.x) / maskInfo.z * zoomInfo.x, (zoomInfo.z + 2.0 * (0.5 - min(1.0, zoomInfo.z)) * vTextureCoordinates.y - maskInfo.y) / maskInfo.w * zoomInfo.y);" +
                "uv = uv + vec2(maskClip.x, maskClip.z);" +
                "vec2 center = vec2((maskClip.y + maskClip.x) * 0.5, (maskClip.w + maskClip.z) * 0.5);" +
                "uv = uv - center;" +
                "uv = vec2(uv.x, uv.y / uColor.w);" +
                "vec2 uv1 = vec2(cos(uColor.z) * uv.x + sin(uColor.z) * uv.y, -sin(uColor.z) * uv.x + cos(uColor.z) * uv.y);" +
                "uv1 = vec2(uv1.x, uv1.y * uColor.w);" +
                "uv = uv1 + center;" +
                "vec4 mixColor = texture2D(uTextureBlend, uv) * uColor.y;" +
                "vec4 targetColor;" +
                "float alpha = mixColor.a;" +
                "if (uv.x < maskClip.x || uv.x > maskClip.y || uv.y < maskClip.z || uv.y > maskClip.w || alpha <= 0.0)" +
                "{" +
                    "gl_FragColor = baseColor * uColor.x;" +
                    "return;" +
                "}" +
                "vec3 v3_targetColor = blendMultiply(baseColor.rgb, mixColor.rgb, alpha);" +
                "targetColor = vec4(v3_targetColor, baseColor.a);" +
                "gl_FragColor = targetColor * uColor.x;" +
            "}";

    /**
     * 图层混合片段着色器 减去
     */
    public final static String FRAGMENT_SHADER_SUBTRACT =
            "precision mediump float;" +
            "uniform sampler2D uTextureUnit; " +
            "varying vec2 vTextureCoordinates;" +
            "uniform sampler2D uTextureBlend;" +
            "uniform vec4 uColor;" +
            "uniform vec4 maskInfo;" +
            "uniform vec4 zoomInfo;" +
            "uniform vec4 maskClip;" +   //maskClip.x left, maskClip.y right, maskClip.z bottom, maskClip.w top
            "vec3 blendSubstract(vec3 base, vec3 blend)" +
            "{" +
                "return max(base - blend, vec3(0.0));" +
            "}" +
            "vec3 blendSubstract(vec3 base, vec3 blend, float opacity) {" +
                "return (blendSubstract(base, blend) * opacity + base * (1.0 - opacity));" +
            "}" +
            "void main () {" +
                "vec4 baseColor = texture2D(uTextureUnit, vTextureCoordinates);" +
                "vec2 uv = vec2((vTextureCoordinates.x - maskInfo.x) / maskInfo.z * zoomInfo.x, (zoomInfo.z + 2.0 * (0.5 - min(1.0, zoomInfo.z)) * vTextureCoordinates.y - maskInfo.y) / maskInfo.w * zoomInfo.y);" +

                "uv = uv + vec2(maskClip.x, maskClip.z);" +
                "vec2 center = vec2((maskClip.y + maskClip.x) * 0.5, (maskClip.w + maskClip.z) * 0.5);" +
                "uv = uv - center;" +
                "uv = vec2(uv.x, uv.y / uColor.w);" +
                "vec2 uv1 = vec2(cos(uColor.z) * uv.x + sin(uColor.z) * uv.y, -sin(uColor.z) * uv.x + cos(uColor.z) * uv.y);" +
                "uv1 = vec2(uv1.x, uv1.y * uColor.w);" +
                "uv = uv1 + center;" +

                "vec4 mixColor = texture2D(uTextureBlend, uv) * uColor.y;" +
                "vec4 targetColor;" +
                "float alpha = mixColor.a;" +
                "if (uv.x < maskClip.x || uv.x > maskClip.y || uv.y < maskClip.z || uv.y > maskClip.w || alpha <= 0.0)" +
                "{" +
                    "gl_FragColor = baseColor * uColor.x;" +
                    "return;" +
                "}" +
                "targetColor = vec4(blendSubstract(baseColor.rgb, mixColor.rgb / alpha, alpha) * baseColor.a, baseColor.a);" +
                "gl_FragColor = targetColor * uColor.x;" +
            "}";

    /**
     * 图层混合片段着色器 变亮
     */
    public final static String FRAGMENT_SHADER_LIGHTEN =
            "precision mediump float;" +
            "uniform sampler2D uTextureUnit; " +
            "varying vec2 vTextureCoordinates;" +
            "uniform sampler2D uTextureBlend;" +
            "uniform vec4 uColor;" +
            "uniform vec4 maskInfo;" +
            "uniform vec4 zoomInfo;" +
            "uniform vec4 maskClip;" +
            "float blendLighten(float base, float blend) {" +
                "return max(blend, base);" +
            "}" +
            "vec4 blendLighten(vec4 base, vec4 blend) {" +
                "return vec4(blendLighten(base.r, blend.r) * base.a, blendLighten(base.g, blend.g) * base.a, blendLighten(base.b, blend.b) * base.a, base.a);" +
            "}" +
            "vec4 blendLighten(vec4 base, vec4 blend, float opacity) {" +
                "return (blendLighten(base, blend) * opacity + base * (1.0 - opacity));" +
            "}" +
            "void main () {" +
                "vec4 baseColor = texture2D(uTextureUnit, vTextureCoordinates);" +
                "vec2 uv = vec2((vTextureCoordinates.x - maskInfo.x) / maskInfo.z * zoomInfo.x, (zoomInfo.z + 2.0 * (0.5 - min(1.0, zoomInfo.z)) * vTextureCoordinates.y - maskInfo.y) / maskInfo.w * zoomInfo.y);" +
                "uv = uv + vec2(maskClip.x, maskClip.z);" +
                "vec2 center = vec2((maskClip.y + maskClip.x) * 0.5, (maskClip.w + maskClip.z) * 0.5);" +
                "uv = uv - center;" +
                "uv = vec2(uv.x, uv.y / uColor.w);" +
                "vec2 uv1 = vec2(cos(uColor.z) * uv.x + sin(uColor.z) * uv.y, -sin(uColor.z) * uv.x + cos(uColor.z) * uv.y);" +
                "uv1 = vec2(uv1.x, uv1.y * uColor.w);" +
                "uv = uv1 + center;" +
                "vec4 mixColor = texture2D(uTextureBlend, uv) * uColor.y;" +
                "vec4 targetColor;" +
                "float alpha = mixColor.a;" +
                "if (uv.x < maskClip.x || uv.x > maskClip.y || uv.y < maskClip.z || uv.y > maskClip.w || alpha <= 0.0)" +
                "{" +
                    "gl_FragColor = baseColor * uColor.x;" +
                    "return;" +
                "}" +
                "targetColor = blendLighten(baseColor, mixColor, alpha);" +
                "gl_FragColor = targetColor * uColor.x;" +
            "}";

    /**
     * 图层混合片段着色器 滤色
     */
    public final static String FRAGMENT_SHADER_SCREEN =
            "precision mediump float;" +
            "uniform sampler2D uTextureUnit; " +
            "varying vec2 vTextureCoordinates;" +
            "uniform sampler2D uTextureBlend;" +
            "uniform vec4 uColor;" +
            "uniform vec4 maskInfo;" +
            "uniform vec4 zoomInfo;" +
            "uniform vec4 maskClip;" +
            "vec3 blendScreen(vec3 base, vec3 blend) {" +
                "return 1.0 - ((1.0 - base) * (1.0 - blend));" +
            "}" +
            "vec4 blendScreen(vec4 base, vec4 blend) {" +
                "return vec4(blendScreen(base.rgb, blend.rgb) * base.a, base.a);" +
            "}" +
            "vec4 blendScreen(vec4 base, vec4 blend, float opacity) {" +
                "return vec4(blendScreen(base, blend) * opacity + base * (1.0 - opacity));" +
            "}" +
            "void main () {" +
                "vec4 baseColor = texture2D(uTextureUnit, vTextureCoordinates);" +
                "vec2 uv = vec2((vTextureCoordinates.x - maskInfo.x) / maskInfo.z * zoomInfo.x, (zoomInfo.z + 2.0 * (0.5 - min(1.0, zoomInfo.z)) * vTextureCoordinates.y - maskInfo.y) / maskInfo.w * zoomInfo.y);" +
                "uv = uv + vec2(maskClip.x, maskClip.z);" +
                "vec2 center = vec2((maskClip.y + maskClip.x) * 0.5, (maskClip.w + maskClip.z) * 0.5);" +
                "uv = uv - center;" +
                "uv = vec2(uv.x, uv.y / uColor.w);" +
                "vec2 uv1 = vec2(cos(uColor.z) * uv.x + sin(uColor.z) * uv.y, -sin(uColor.z) * uv.x + cos(uColor.z) * uv.y);" +
                "uv1 = vec2(uv1.x, uv1.y * uColor.w);" +
                "uv = uv1 + center;" +
                "vec4 mixColor = texture2D(uTextureBlend, uv) * uColor.y;" +
                "vec4 targetColor;" +
                "float alpha = mixColor.a;" +
                "if (uv.x < maskClip.x || uv.x > maskClip.y || uv.y < maskClip.z || uv.y > maskClip.w || alpha <= 0.0)" +
                "{" +
                    "gl_FragColor = baseColor * uColor.x;" +
                    "return;" +
                "}" +
                "targetColor = blendScreen(baseColor, mixColor, alpha);" +
                "targetColor.a = baseColor.a;" +
                "gl_FragColor = targetColor * uColor.x;" +
            "}";

    /**
     * 图层混合片段着色器 饱和度
     */
    public final static String FRAGMENT_SHADER_SATURATION =
            "precision mediump float;" +
            "uniform sampler2D uTextureUnit; " +
            "varying vec2 vTextureCoordinates;" +
            "uniform sampler2D uTextureBlend;" +
            "uniform vec4 uColor;" +
            "uniform vec4 maskInfo;" +
            "uniform vec4 zoomInfo;" +
            "uniform vec4 maskClip;" +

            "struct ColorTag {" +
                "float value;" +
                "float colorTag;" +
            "};" +

            "struct ColorStruct {" +
                "ColorTag max;" +
                "ColorTag mid;" +
                "ColorTag min;" +
            "};" +

            "float getLum(vec3 color) {" +
                "return 0.3 * color.r + 0.59 * color.g + 0.11 * color.b;" +
            "}" +
            "float min(float num1, float num2, float num3) {" +
                "return min(min(num1, num2), num3);" +
            "}" +
            "float max(float num1, float num2, float num3) {" +
                "return max(max(num1, num2), num3);" +
            "}" +
            "vec3 getClipColor(vec3 color) {" +
                "float l = getLum(color);" +
                "float n = min(color.r, color.g, color.b);" +
                "float x = max(color.r, color.g, color.b);" +
                "if (n < 0.0)" +
                "{" +
                    "color.r = l + ( ((color.r - l) * l) / (l - n) );" +
                    "color.g = l + ( ((color.g - l) * l) / (l - n) );" +
                    "color.b = l + ( ((color.b - l) * l) / (l - n) );" +
                "}" +
                "if (x > 1.0)" +
                "{" +
                    "color.r = l + ( ((color.r - l) * (1.0 - l)) / (x - l) );" +
                    "color.g = l + ( ((color.g - l) * (1.0 - l)) / (x - l) );" +
                    "color.b = l + ( ((color.b - l) * (1.0 - l)) / (x - l) );" +
                "}" +
                "return color;" +
            "}" +

            "vec3 setLum(vec3 color, float lum) {" +
                "float d = lum - getLum(color);" +
                "color.r = color.r + d;" +
                "color.g = color.g + d;" +
                "color.b = color.b + d;" +
                "vec3 targetColor = getClipColor(color);" +
                "return targetColor;" +
            "}" +

            "float getSat(vec3 color) {" +
                "return max(color.r, color.g, color.b) - min(color.r, color.g, color.b);" +
            "}" +

            "vec3 setSat(ColorStruct color, float sat) {" +
                "if (color.max.value > color.min.value)" +
                "{" +
                    "color.mid.value = (((color.mid.value - color.min.value) * sat) / (color.max.value - color.min.value));" +
                    "color.max.value = sat;" +
                "}" +
                "else" +
                "{" +
                    "color.mid.value = 0.0;" +
                    "color.max.value = 0.0;" +
                "}" +
                "color.min.value = 0.0;" +

                "float tempColorTagArr[3];" +
                "tempColorTagArr[0] = 0.0; " +
                "tempColorTagArr[1] = 1.0; " +
                "tempColorTagArr[2] = 2.0; " +

                "ColorTag tempColorArr[3];" +
                "tempColorArr[0] = color.max; " +
                "tempColorArr[1] = color.mid; " +
                "tempColorArr[2] = color.min; " +

                "float targetColor[3];" +
                "for (int i = 0; i <= 2; i++) {" +
                    "for (int j = 0; j <= 2; j++) {" +
                        "if (tempColorTagArr[i] == tempColorArr[j].colorTag)" +
                        "{" +
                            "targetColor[i] = tempColorArr[j].value;" +
                        "}" +
                    "}" +
                "}" +

                "return vec3(targetColor[0], targetColor[1], targetColor[2]);" +
            "}" +

            "ColorStruct tempColorStruct;" +
            "void getColorStruct(vec3 color) {" +
                "if(color.r >= color.g && color.r >= color.b){" +
                    "tempColorStruct.max.value = color.r;" +
                    "tempColorStruct.max.colorTag = 0.0;" +

                    "if (color.g >= color.b) " +
                    "{" +
                        "tempColorStruct.mid.value = color.g;" +
                        "tempColorStruct.mid.colorTag = 1.0;" +

                        "tempColorStruct.min.value = color.b;" +
                        "tempColorStruct.min.colorTag = 2.0;" +
                    "} " +
                    "else " +
                    "{" +
                        "tempColorStruct.min.value = color.g;" +
                        "tempColorStruct.min.colorTag = 1.0;" +

                        "tempColorStruct.mid.value = color.b;" +
                        "tempColorStruct.mid.colorTag = 2.0;" +
                    "}" +
                "} " +
                "else if (color.r < color.g && color.r < color.b) {" +
                    "tempColorStruct.min.value = color.r;" +
                    "tempColorStruct.min.colorTag = 0.0;" +

                    "if (color.g >= color.b) " +
                    "{" +
                        "tempColorStruct.mid.value = color.b;" +
                        "tempColorStruct.mid.colorTag = 2.0;" +

                        "tempColorStruct.max.value = color.g;" +
                        "tempColorStruct.max.colorTag = 1.0;" +
                    "} " +
                    "else " +
                    "{" +
                        "tempColorStruct.mid.value = color.g;" +
                        "tempColorStruct.mid.colorTag = 1.0;" +

                        "tempColorStruct.max.value = color.b;" +
                        "tempColorStruct.max.colorTag = 2.0;" +
                    "}" +
                "} " +
                "else " +
                "{" +
                    "tempColorStruct.mid.value = color.r;" +
                    "tempColorStruct.mid.colorTag = 0.0;" +

                    "if (color.g >= color.b) " +
                    "{" +
                        "tempColorStruct.min.value = color.b;" +
                        "tempColorStruct.min.colorTag = 2.0;" +

                        "tempColorStruct.max.value = color.g;" +
                        "tempColorStruct.max.colorTag = 1.0;" +
                    "} " +
                    "else " +
                    "{" +
                        "tempColorStruct.min.value = color.g;" +
                        "tempColorStruct.min.colorTag = 1.0;" +

                        "tempColorStruct.max.value = color.b;" +
                        "tempColorStruct.max.colorTag = 2.0;" +
                    "}" +
                "}" +
            "}" +

            "void main () {" +
                "vec4 baseColor = texture2D(uTextureUnit, vTextureCoordinates);" +
                "vec2 uv = vec2((vTextureCoordinates.x - maskInfo.x) / maskInfo.z * zoomInfo.x, (zoomInfo.z + 2.0 * (0.5 - min(1.0, zoomInfo.z)) * vTextureCoordinates.y - maskInfo.y) / maskInfo.w * zoomInfo.y);" +
                "uv = uv + vec2(maskClip.x, maskClip.z);" +
                "vec2 center = vec2((maskClip.y + maskClip.x) * 0.5, (maskClip.w + maskClip.z) * 0.5);" +
                "uv = uv - center;" +
                "uv = vec2(uv.x, uv.y / uColor.w);" +
                "vec2 uv1 = vec2(cos(uColor.z) * uv.x + sin(uColor.z) * uv.y, -sin(uColor.z) * uv.x + cos(uColor.z) * uv.y);" +
                "uv1 = vec2(uv1.x, uv1.y * uColor.w);" +
                "uv = uv1 + center;" +
                "vec4 mixColor = texture2D(uTextureBlend, uv) * uColor.y;" +

                "vec4 targetColor;" +
                "float alpha = mixColor.a;" +
                "if (uv.x < maskClip.x || uv.x > maskClip.y || uv.y < maskClip.z || uv.y > maskClip.w || alpha <= 0.0)" +
                "{" +
                    "gl_FragColor = baseColor * uColor.x;" +
                    "return;" +
                "}" +

                "float baseLum = getLum(baseColor.rgb);" +

                "float mixSat = getSat(mixColor.rgb);" +
                "getColorStruct(baseColor.rgb);" +

                "vec3 satColor = setSat(tempColorStruct, mixSat);" +
                "targetColor = vec4(setLum(satColor, baseLum), baseColor.a);" +
                "gl_FragColor = targetColor * uColor.x;" +
            "}";

    /**
     * 图层混合片段着色器 色彩
     */
    public final static String FRAGMENT_SHADER_COLOR =
            "precision mediump float;" +
            "uniform sampler2D uTextureUnit; " +
            "varying vec2 vTextureCoordinates;" +
            "uniform sampler2D uTextureBlend;" +
            "uniform vec4 uColor;" +
            "uniform vec4 maskInfo;" +
            "uniform vec4 zoomInfo;" +
            "uniform vec4 maskClip;" +

            "float getLum(vec3 color) {" +
                "return 0.3 * color.r + 0.59 * color.g + 0.11 * color.b;" +
            "}" +
            "float min(float num1, float num2, float num3) {" +
                "return min(min(num1, num2), num3);" +
            "}" +
            "float max(float num1, float num2, float num3) {" +
                "return max(max(num1, num2), num3);" +
            "}" +

            "vec3 getClipColor(vec3 color) {" +
                "float l = getLum(color);" +
                "float n = min(color.r, color.g, color.b);" +
                "float x = max(color.r, color.g, color.b);" +
                "if (n < 0.0)" +
                "{" +
                    "color.r = l + ( ((color.r - l) * l) / (l - n) );" +
                    "color.g = l + ( ((color.g - l) * l) / (l - n) );" +
                    "color.b = l + ( ((color.b - l) * l) / (l - n) );" +
                "}" +
                "if (x > 1.0)" +
                "{" +
                    "color.r = l + ( ((color.r - l) * (1.0 - l)) / (x - l) );" +
                    "color.g = l + ( ((color.g - l) * (1.0 - l)) / (x - l) );" +
                    "color.b = l + ( ((color.b - l) * (1.0 - l)) / (x - l) );" +
                "}" +
                "return color;" +
            "}" +
            "vec3 setLum(vec3 color, float lum) {" +
                "float d = lum - getLum(color);" +
                "color.r = color.r + d;" +
                "color.g = color.g + d;" +
                "color.b = color.b + d;" +
                "vec3 targetColor = getClipColor(color);" +
                "return targetColor;" +
            "}" +

            "void main () {" +
                "vec4 baseColor = texture2D(uTextureUnit, vTextureCoordinates);" +
                "vec2 uv = vec2((vTextureCoordinates.x - maskInfo.x) / maskInfo.z * zoomInfo.x, (zoomInfo.z + 2.0 * (0.5 - min(1.0, zoomInfo.z)) * vTextureCoordinates.y - maskInfo.y) / maskInfo.w * zoomInfo.y);" +
                "uv = uv + vec2(maskClip.x, maskClip.z);" +
                "vec2 center = vec2((maskClip.y + maskClip.x) * 0.5, (maskClip.w + maskClip.z) * 0.5);" +
                "uv = uv - center;" +
                "uv = vec2(uv.x, uv.y / uColor.w);" +
                "vec2 uv1 = vec2(cos(uColor.z) * uv.x + sin(uColor.z) * uv.y, -sin(uColor.z) * uv.x + cos(uColor.z) * uv.y);" +
                "uv1 = vec2(uv1.x, uv1.y * uColor.w);" +
                "uv = uv1 + center;" +
                "vec4 mixColor = texture2D(uTextureBlend, uv) * uColor.y;" +

                "vec4 targetColor;" +
                "float alpha = mixColor.a;" +
                "if (uv.x < maskClip.x || uv.x > maskClip.y || uv.y < maskClip.z || uv.y > maskClip.w || alpha <= 0.0)" +
                "{" +
                    "gl_FragColor = baseColor * uColor.x;" +
                    "return;" +
                "}" +
                "float baseLum = getLum(baseColor.rgb);" +
                "targetColor = vec4(setLum(mixColor.rgb, baseLum), baseColor.a);" +
                "gl_FragColor = targetColor * uColor.x;" +
            "}";

    /**
     * 色相片段着色器
     */
    public final static String FRAGMENT_SHADER_HUE =
            "precision highp float;" +
            "uniform sampler2D uTextureUnit; " +
            "varying vec2 vTextureCoordinates;" +
            "varying mat4 vHueColorMat4;" +
            "uniform float alpha;" +
            "uniform vec4 colorInfo;" +

            "vec4 getColor() {" +
                "float rt1 = 1.0 - (0.6914) * colorInfo.a;" +
                "float gt1 = 1.0 - (0.3906) * colorInfo.a;" +
                "float bt1 = 1.0 - (0.9180) * colorInfo.a;" +
                "float rt0 = 0.3086 * colorInfo.a;" +
                "float gt0 = 0.6094 * colorInfo.a;" +
                "float bt0 = 0.0820 * colorInfo.a;" +
                "mat4 alphaMat = mat4(" +
                    "rt1, gt0, bt0, 0.0, " +
                    "rt0, gt1, bt0, 0.0," +
                    "rt0, gt0, bt1, 0.0," +
                    "0.0, 0.0, 0.0, 1.0" +
                ");" +
                "vec4 newFragColor = texture2D (uTextureUnit, vTextureCoordinates);" +
                "vec4 tempColor = newFragColor;" +
                "newFragColor = newFragColor * alphaMat;" +
                "newFragColor.r += colorInfo.r * (colorInfo.r < 0.0 ? newFragColor.r : 1.0);" +
                "newFragColor.g += colorInfo.g * (colorInfo.g < 0.0 ? newFragColor.g : 1.0);" +
                "newFragColor.b += colorInfo.b * (colorInfo.b < 0.0 ? newFragColor.b : 1.0);" +
                "newFragColor.a = (tempColor.a <= 0.0 ? 0.0 : newFragColor.a);" +
                "return newFragColor * tempColor.a;" +
            "}" +

            "vec4 getHueColor(vec4 color)" +
            "{" +
                "float lastDr = vHueColorMat4[0][3];" +
                "float lastDg = vHueColorMat4[1][3];" +
                "float lastDb = vHueColorMat4[2][3];" +
                "vec4 newFragColor = color;" +
                "vec4 tempColor = color;" +
                "newFragColor = newFragColor * vHueColorMat4;" +
                "newFragColor.r += lastDr * (lastDr < 0.0 ? newFragColor.r : 1.0);" +
                "newFragColor.g += lastDg * (lastDg < 0.0 ? newFragColor.g : 1.0);" +
                "newFragColor.b += lastDb * (lastDb < 0.0 ? newFragColor.b : 1.0);" +
                "return newFragColor * tempColor.a;" +
            "}" +

            "void main () {" +
                "vec4 hueColor_1 = getColor();" +
                "vec4 hueColor_2 = getHueColor(hueColor_1);" +
                "gl_FragColor = hueColor_2 * alpha;" +
            "}";

    /**
     * 图层混合片段着色器
     */
    public final static String BLEND_DEFINE = "uniform sampler2D uTextureBlend;" +
            "uniform vec4 uColor;" +
            "uniform vec4 maskInfo;" +
            "uniform vec4 zoomInfo;" +
            "uniform vec4 maskClip;";

    /**
     * 图层混合片段着色器
     */
    public final static String BLEND_SAMPLE =
            "    vec4 baseColor = texture2D(uTextureUnit, vTextureCoordinates);" +
            "    vec2 uv = vec2((vTextureCoordinates.x - maskInfo.x) / maskInfo.z * zoomInfo.x, (zoomInfo.z + 2.0 * (0.5 - min(1.0, zoomInfo.z)) * vTextureCoordinates.y - maskInfo.y) / maskInfo.w * zoomInfo.y);" +
            "    uv = uv + vec2(maskClip.x, maskClip.z);" +
            "    vec2 center = vec2((maskClip.y + maskClip.x) * 0.5, (maskClip.w + maskClip.z) * 0.5);" +
            "    uv = uv - center;" +
            "    uv = vec2(uv.x, uv.y / uColor.w);" +
            "    vec2 uv1 = vec2(cos(uColor.z) * uv.x + sin(uColor.z) * uv.y, -sin(uColor.z) * uv.x + cos(uColor.z) * uv.y);" +
            "    uv1 = vec2(uv1.x, uv1.y * uColor.w);" +
            "    uv = uv1 + center;" +
            "    vec4 mixColor = texture2D(uTextureBlend, uv) * uColor.y;" +
            "    vec4 targetColor;" +
            "    float alpha = mixColor.a;" +
            "    if (uv.x < maskClip.x || uv.x > maskClip.y || uv.y < maskClip.z || uv.y > maskClip.w || alpha <= 0.0)" +
            "    {" +
            "        gl_FragColor = baseColor * uColor.x;" +
            "        return;" +
            "    }";

    /**
     * 图层混合片段着色器
     */
    public final static String BLEND_FUNCTION =
            "float getLum(vec3 color) {" +
            "    return 0.3 * color.r + 0.59 * color.g + 0.11 * color.b;" +
            "}" +
            "float min(float num1, float num2, float num3) {" +
            "    return min(min(num1, num2), num3);" +
            "}" +
            "float max(float num1, float num2, float num3) {" +
            "    return max(max(num1, num2), num3);" +
            "}" +
            "vec3 getClipColor(vec3 color) {" +
            "    float l = getLum(color);" +
            "    float n = min(color.r, color.g, color.b);" +
            "    float x = max(color.r, color.g, color.b);" +
            "    if (n < 0.0)" +
            "    {" +
            "        color.r = l + ( ((color.r - l) * l) / (l - n) );" +
            "        color.g = l + ( ((color.g - l) * l) / (l - n) );" +
            "        color.b = l + ( ((color.b - l) * l) / (l - n) );" +
            "    }" +
            "    if (x > 1.0)" +
            "    {" +
            "        color.r = l + ( ((color.r - l) * (1.0 - l)) / (x - l) );" +
            "        color.g = l + ( ((color.g - l) * (1.0 - l)) / (x - l) );" +
            "        color.b = l + ( ((color.b - l) * (1.0 - l)) / (x - l) );" +
            "    }" +
            "    return color;" +
            "}" +
            "vec3 setLum(vec3 color, float lum) {" +
            "    float d = lum - getLum(color);" +
            "    color.r = color.r + d;" +
            "    color.g = color.g + d;" +
            "    color.b = color.b + d;" +
            "    vec3 targetColor = getClipColor(color);" +
            "    return targetColor;" +
            "}";

    /**
     * 文字片段着色器
     */
    public final static String FRAGMENT_SHADER_FONT =
            "precision mediump float;" +
            "uniform sampler2D uTextureUnit;" +
            "varying vec2 vTextureCoordinates;" +
            "uniform vec3 uColor;" +
            "uniform float alpha;" +

            "void main(){" +
                "vec4 tempColor = texture2D(uTextureUnit, vTextureCoordinates);" +
                "gl_FragColor = vec4(uColor.r, uColor.g, uColor.b, tempColor.a * alpha);" +
            "}";

    /**
     * 精灵片段着色器
     */
    public final static String FRAGMENT_SHADER_SPRITE =
            "precision mediump float;" +
            "uniform sampler2D uTextureUnit;" +
            "uniform float uColor;" +
            "varying vec2 vTextureCoordinates;" +
            "void main(){" +
                "vec4 texture = texture2D(uTextureUnit, vTextureCoordinates);" +
                "gl_FragColor = texture * uColor;" +
            "}";

    /**
     * 蒙版片段着色器
     */
    public final static String FRAGMENT_SHADER_SPRITE_MASK =
            "precision mediump float;" +
            "uniform sampler2D uTextureUnit;" +
            "uniform sampler2D uTextureMask;" +
            "uniform float uColor;" +
            "uniform vec4 param;" +
            "varying vec2 vTextureCoordinates;" +
            "void main(){" +
                "vec4 mainTexture = texture2D(uTextureUnit, vTextureCoordinates);" +
                "vec4 maskTexture = texture2D(uTextureMask, vec2(vTextureCoordinates.x * param.y, abs(param.x - abs(param.w - vTextureCoordinates.y) * param.z)));" +
                "float alpha = smoothstep(0.0, 1.0, maskTexture.a);" +
                "vec4 color = mainTexture * alpha;" +
                "float mixfactor = smoothstep(0.0, 0.1, color.a * 0.0); " +
                "vec4 mixColor = mix(color, vec4(0,0,0,0), mixfactor); " +
                "gl_FragColor = mixColor;" +
            "}";

    /**
     * 图片翻页锥形片段着色器
     */
    public final static String FRAGMENT_SHADER_SPRITE_PAGE_CONE =
            "precision mediump float;" +
            "varying vec2 vTextureCoordinates;" +
            "uniform sampler2D uTextureUnit;" +
            "uniform vec2 param;" +

            "const float CONE_APEX_START = 1.0;" +
            "const float CONE_APEX_END = 5.0;" +

            "const float PI = 3.141592653589793;" +
            "const float CONE_ANGLE_START = PI / 2.0;" +

            "const float DURATION = 3.0;" +

            "float getConeApex(float percent)" +
            "{" +
                "return CONE_APEX_START + (CONE_APEX_END - CONE_APEX_START) * percent;" +
            "}" +

            "float getConeAngle(float percent)" +
            "{" +
                "return CONE_ANGLE_START * (1.0 - percent);" +
            "}" +

            "void main(void)" +
            "{" +
                "float percent = min(1.0, param.x / DURATION);" +
                "float coneAngle = getConeAngle(percent);" +
                "float coneApex = getConeApex(percent);" +

                "vec3 curPoint = vec3(vTextureCoordinates.xy, 0);" +
                "curPoint.z = tan(2.0 * coneAngle) * (coneApex - curPoint.y);" +

                "float AT = sqrt(curPoint.x * curPoint.x + (curPoint.y - coneApex) * (curPoint.y - coneApex) + curPoint.z * curPoint.z);" +
                "float SC = AT * sin(coneAngle);" +

                "float angleSCT = asin(curPoint.x / SC);" +
                "float arcST = angleSCT * SC;" +
                "float angleSAP = arcST / AT;" +
                "vec2 realPoint = vec2(AT * sin(angleSAP), coneApex + AT * cos(angleSAP));" +

                "if (realPoint.x > 1.0 || realPoint.x < 0.0 || realPoint.y > 1.0 || realPoint.y < 0.0)" +
                "{" +
                    "gl_FragColor = texture2D(uTextureUnit, vTextureCoordinates);" +
                    "return;" +
                "}" +

                "gl_FragColor = texture2D(uTextureUnit, realPoint);" +
            "}";

    /**
     * 图片翻页圆柱片段着色器
     */
    public final static String FRAGMENT_SHADER_SPRITE_PAGE_CYLINDER =
            "precision mediump float;" +
            "varying vec2 vTextureCoordinates;" +
            "uniform sampler2D uTextureUnit;" +
            "uniform vec4 param;" +

            "const float PI = 3.141592653589793;" +
            "const float CYLINDER_RADIUS = 1.0 / 2.0 / PI;" +
            "const vec3 GV = vec3(0.2125, 0.7154, 0.0721);" +

            "const float LIGHT_Z = 1.5;" +
            "const float MAX_SHADOW_ANGLE = PI * 0.5 + 2.0 * atan(CYLINDER_RADIUS / (LIGHT_Z - CYLINDER_RADIUS));" +
            "const float MAX_SHADOW_OFF = LIGHT_Z  * tan(MAX_SHADOW_ANGLE - PI * 0.5) - 2.0 * CYLINDER_RADIUS;" +
            "const float LEFT_SHADOW_RATE_MAX = 0.25;" +

            "float s, c, startPos, speed;" +
            "mat2 rotate, rrotate;" +

            "vec2 getBaseUV(vec2 point) " +
            "{" +
                "return rrotate * point;" +
            "}" +

            "vec4 getRealColor(vec2 point)" +
            "{" +
                "point = vec2(point.x / param.z, point.y / param.w);" +
                "return texture2D(uTextureUnit, point);" +
            "}" +

            "float getShadowRate(float off) " +
            "{" +
                "float angle = abs(PI * 0.5 * off / MAX_SHADOW_OFF);" +
                "return (1.0 - sin(angle)) * LEFT_SHADOW_RATE_MAX;" +
            "}" +

            "float getLeftShadowRate(vec2 point)" +
            "{" +
                "if (point.x <= param.z + MAX_SHADOW_OFF && point.x > param.z && point.y >= 0.0 && point.y < param.w)" +
                "{" +
                    "return getShadowRate(point.x - param.z);" +
                "} " +
                "else if (point.x >= -MAX_SHADOW_OFF && point.x < 0.0 && point.y >= 0.0 && point.y < param.w)" +
                "{" +
                    "return getShadowRate(-point.x);" +
                "} " +
                "else if (point.y <= param.w + MAX_SHADOW_OFF && point.y > param.w && point.x >= 0.0 && point.x < param.z)" +
                "{" +
                    "return getShadowRate(point.y - param.w);" +
                "} " +
                "else if (point.y >= -MAX_SHADOW_OFF && point.y < 0.0 && point.x >= 0.0 && point.x < param.z)" +
                "{" +
                    "return getShadowRate(-point.y);" +
                "} " +
                "else if (point.x <= param.z + MAX_SHADOW_OFF && point.x > param.z && point.y > param.w && point.y <= param.w + MAX_SHADOW_OFF)" +
                "{" +
                    "float diffX = point.x - param.z;" +
                    "float diffY = point.y - param.w;" +
                    "float dis = sqrt(diffX * diffX + diffY * diffY);" +
                    "return getShadowRate(min(dis, MAX_SHADOW_OFF));" +
                "} " +
                "else if (point.x <= param.z + MAX_SHADOW_OFF && point.x > param.z && point.y < 0.0 && point.y >= -MAX_SHADOW_OFF)" +
                "{" +
                    "float diffX = point.x - param.z;" +
                    "float dis = sqrt(diffX * diffX + point.y * point.y);" +
                    "return getShadowRate(min(dis, MAX_SHADOW_OFF));" +
                "} " +
                "else if (point.x >= -MAX_SHADOW_OFF && point.x < 0.0 && point.y > param.w && point.y <= param.w + MAX_SHADOW_OFF)" +
                "{" +
                    "float diffY = point.y - param.w;" +
                    "float dis = sqrt(point.x * point.x + diffY * diffY);" +
                    "return getShadowRate(min(dis, MAX_SHADOW_OFF));" +
                "} " +
                "else if (point.x >= -MAX_SHADOW_OFF && point.x < 0.0 && point.y < 0.0 && point.y >= -MAX_SHADOW_OFF)" +
                "{" +
                    "float dis = sqrt(point.x * point.x + point.y * point.y);" +
                    "return getShadowRate(min(dis, MAX_SHADOW_OFF));" +
                "}" +
                "return 0.0;" +
            "}" +

            "float getRightShadowRate(float edge, float max, vec2 point)" +
            "{" +
                "float angle = PI * 0.5 * abs(point.x - edge) / max;" +
                "return 0.0 + (1.0 - sin(angle)) * 0.5;" +
            "}" +

            "vec4 getRightShadowArea(float cylinderAngle, float cylinderCenter, float edge, vec2 point)" +
            "{" +
                "float curMaxShadowOff = MAX_SHADOW_OFF;" +
                "float curMaxShadowEdge = MAX_SHADOW_OFF + cylinderCenter + CYLINDER_RADIUS;" +
                "float ty = CYLINDER_RADIUS * cos(cylinderAngle);" +
                "float tx = CYLINDER_RADIUS * sin(cylinderAngle);" +

                "if (cylinderAngle < MAX_SHADOW_ANGLE)" +
                "{" +
                    "curMaxShadowOff = (tx + CYLINDER_RADIUS) * (CYLINDER_RADIUS - ty) / (LIGHT_Z - CYLINDER_RADIUS + ty);" +
                    "curMaxShadowEdge = cylinderCenter - CYLINDER_RADIUS + (tx + CYLINDER_RADIUS) * LIGHT_Z / (LIGHT_Z - CYLINDER_RADIUS + ty);" +
                "}" +

                "if (point.x > curMaxShadowEdge)" +
                "{" +
                    "return vec4(0,0,0,0);" +
                "}" +

                "float shadow = getRightShadowRate(edge, curMaxShadowOff, point);" +
                "return vec4(0,0,0,shadow);" +
            "}" +

            "vec4 getLeftShadowArea(vec2 base, vec2 point)" +
            "{" +
                "vec4 color = getRealColor(base);" +
                "float shadow = getLeftShadowRate(point);" +
                "return vec4(color.rgb - shadow, color.a);" +
            "}" +

            "vec4 backSide(vec4 color)" +
            "{" +
                "color.rgb += 30.0/255.0;" +
                "float grayValue = dot(color.rgb, GV);" +
                "return vec4(vec3(grayValue), color.a);" +
            "}" +

            "vec4 getArea1Color(float cylinderCenter, vec2 point)" +
            "{" +
                "float curAngle = asin((point.x - cylinderCenter) / CYLINDER_RADIUS);" +

                "bool isBack = false;" +
                "float reflectX = (PI - curAngle) * CYLINDER_RADIUS + cylinderCenter;" +
                "vec2 rPoint = vec2(reflectX, point.y);" +
                "vec2 realPoint = getBaseUV(rPoint);" +
                "vec2 shadowPoint = realPoint;" +
                "if (realPoint.x <= param.z && realPoint.x >= 0.0 && realPoint.y <= param.w && realPoint.y >= 0.0)" +
                "{" +
                    "isBack = true;" +
                "}" +
                "else" +
                "{" +
                    "reflectX = curAngle * CYLINDER_RADIUS + cylinderCenter;" +
                    "rPoint = vec2(reflectX, point.y);" +
                    "realPoint = getBaseUV(rPoint);" +
                "}" +

                "vec4 color = getRealColor(realPoint);" +
                "if (isBack)" +
                "{" +
                    "color = backSide(color);" +
                "}" +
                "else" +
                "{" +
                    "float shadow = getLeftShadowRate(shadowPoint);" +
                    "color = vec4(color.rgb - shadow, color.a);" +
                "}" +
                "return color;" +
            "}" +

            "vec4 getArea2Color(float cylinderCenter, vec2 point)" +
            "{" +
                "float curAngle = asin((cylinderCenter - point.x) / CYLINDER_RADIUS);" +
                "curAngle = PI + curAngle;" +
                "float reflectX = curAngle * CYLINDER_RADIUS + cylinderCenter;" +
                "vec2 rPoint = vec2(reflectX, point.y);" +
                "vec2 base = getBaseUV(rPoint);" +
                "if (base.x > param.z || base.x < 0.0 || base.y > param.w || base.y < 0.0)" +
                "{" +
                    "return getLeftShadowArea(getBaseUV(point), base);" +
                "}" +
                "return backSide(getRealColor(base));" +
            "}" +

            "void initParam()" +
            "{" +
                "float pageAngle = param.y / 180.0 * PI;" +
                "s = sin(pageAngle);" +
                "c = cos(pageAngle);" +
                "rotate = mat2(" +
                    "c, s," +
                    "-s, c" +
                ");" +
                "rrotate = mat2(" +
                    "c, -s," +
                    "s, c" +
                ");" +
                "speed = param.x * 100.0;" +
                "if (pageAngle <= PI * 0.5)" +
                "{" +
                    "startPos = c * param.z;" +
                    "return;" +
                "}" +
                "else if (pageAngle <= PI)" +
                "{" +
                    "startPos = 0.0;" +
                    "return;" +
                "}" +
                "else if (pageAngle <= PI * 1.5)" +
                "{" +
                    "startPos = -s * param.w;" +
                    "return;" +
                "}" +
                "startPos = c * param.z - s * param.w;" +
            "}" +

            "void main(void)" +
            "{" +
                "initParam();" +

                "float cylinderCenter = startPos - speed;" +
                "float cylinderAngle = speed / CYLINDER_RADIUS;" +
                "float edgeX;" +
                "if(cylinderAngle < PI / 2.0)" +
                "{" +
                    "edgeX = cylinderCenter + CYLINDER_RADIUS * sin(cylinderAngle);" +
                "}" +
                "else" +
                "{" +
                    "edgeX = cylinderCenter + CYLINDER_RADIUS;" +
                "}" +
                "vec2 point = vec2(vTextureCoordinates.x * param.z, vTextureCoordinates.y * param.w);" +
                "point = rotate * point;" +

                "if (point.x > edgeX)" +
                "{" +
                    "gl_FragColor = getRightShadowArea(cylinderAngle, cylinderCenter, edgeX, point);" +
                    "return;" +
                "}" +
                "else if (point.x > cylinderCenter)" +
                "{" +
                    "gl_FragColor = getArea1Color(cylinderCenter, point);" +
                    "return;" +
                "}" +
                "else if (point.x > cylinderCenter - CYLINDER_RADIUS)" +
                "{" +
                    "gl_FragColor = getArea2Color(cylinderCenter, point);" +
                    "return;" +
                "}" +

                "vec4 color = texture2D(uTextureUnit, vTextureCoordinates);" +

                "float reflectX = PI * 1.5 * CYLINDER_RADIUS + cylinderCenter;" +
                "vec2 edgePoint = getBaseUV(vec2(reflectX, point.y));" +
                "if (edgePoint.x > param.z || edgePoint.x < 0.0 || edgePoint.y > param.w || edgePoint.y < 0.0) " +
                "{" +
                    "gl_FragColor = color;" +
                    "return;" +
                "}" +

                "float off = min(cylinderCenter - CYLINDER_RADIUS - point.x, MAX_SHADOW_OFF);" +
                "float shadow = getShadowRate(off);" +
                "gl_FragColor = vec4(color.rgb - shadow, color.a);" +
            "}";

    /**
     * 图片翻页折叠片段着色器
     */
    public final static String FRAGMENT_SHADER_SPRITE_PAGE_FOLD =
        "precision mediump float;" +
        "uniform sampler2D uTextureUnit;" +
        "varying vec2 vTextureCoordinates;" +
        "uniform float timeParam;" +

        "const float duration = 1.0; " +
        "const vec2 bezierMidPoint = vec2(0, 0.5);" +
        "const vec2 bezierEndPoint = vec2(-1, 2);" +

        "vec2 getBezierPoint(float time, vec2 startPoint, vec2 endPoint)" +
        "{" +
            "return startPoint + (endPoint - startPoint) * time;" +
        "}" +

        "bool checkPointSameSide(vec2 a, vec2 b, vec2 la, vec2 lb)" +
        "{" +
            "vec3 a_la = vec3(la.x - a.x, la.y - a.y, 0);" +
            "vec3 a_lb = vec3(lb.x - a.x, lb.y - a.y, 0);" +
            "vec3 b_la = vec3(la.x - b.x, la.y - b.y, 0);" +
            "vec3 b_lb = vec3(lb.x - b.x, lb.y - b.y, 0);" +

            "float zA = a_la.x * a_lb.y - a_la.y * a_lb.x;" +
            "float zB = b_la.x * b_lb.y - b_la.y * b_lb.x;" +
            "return zA * zB > 0.0;" +
        "}" +

        "bool checkPointInTriangle(vec2 p, vec2 a, vec2 b, vec2 c)" +
        "{" +
            "bool sameSideAP = checkPointSameSide(p, a, b, c);" +
            "bool sameSideBP = checkPointSameSide(p, b, a, c);" +
            "bool sameSideCP = checkPointSameSide(p, c, b, a);" +
            "return sameSideAP && sameSideBP && sameSideCP;" +
        "}" +

        "void main()" +
        "{" +
            "float percent = min(1.0, timeParam / duration);" +
            "vec2 step1Start = getBezierPoint(percent, vec2(1, 0), bezierMidPoint);" +
            "vec2 step1End = getBezierPoint(percent, bezierMidPoint, bezierEndPoint);" +
            "vec2 curBezierPoint = getBezierPoint(percent, step1Start, step1End);" +
            "float delta = (1.0 - curBezierPoint.x) / curBezierPoint.y;" +
            "vec2 crossPoint = vec2((curBezierPoint.x + 1.0) / 2.0, curBezierPoint.y / 2.0);" +
            "float b = crossPoint.y - delta * crossPoint.x;" +
            "vec2 triangleA = vec2(-b / delta, 0);" +
            "vec2 triangleB = vec2(1, delta + b);" +
            "vec4 color;" +
            "if (checkPointInTriangle(vTextureCoordinates, triangleA, triangleB, vec2(1, 0)))" +
            "{" +
                "color = vec4(0, 0, 0, 0);" +
            "}" +
            "else if (checkPointInTriangle(vTextureCoordinates, triangleA, triangleB, curBezierPoint))" +
            "{" +
                "vec2 reflexPoint = vec2(" +
                    "(vTextureCoordinates.x - delta * delta * vTextureCoordinates.x - 2.0 * delta * b + 2.0 * delta * vTextureCoordinates.y) / (delta * delta + 1.0), " +
                    "(2.0 * delta * vTextureCoordinates.x + (delta * delta - 1.0) * vTextureCoordinates.y + 2.0 * b) / (delta * delta + 1.0)" +
                ");" +
                "color = texture2D(uTextureUnit, reflexPoint);" +
            "}" +
            "else " +
            "{" +
                "color = texture2D(uTextureUnit, vTextureCoordinates);" +
            "}" +
            "gl_FragColor = color;" +
        "}";

    /**
     * 骨骼动画顶点着色器
     */
    public final static String VERTEX_SHADER_SPINE =
            "attribute vec4 a_position;" +
            "attribute vec4 a_color;" +
            "attribute vec4 a_color2;" +
            "attribute vec2 a_texCoords;" +

            "uniform mat4 u_projTrans;" +

            "varying vec4 v_light;" +
            "varying vec4 v_dark;" +
            "varying vec2 v_texCoords;" +
            "void main () {" +
                "v_light = a_color;" +
                "v_dark = a_color2;" +
                "v_texCoords = a_texCoords;" +
                "gl_Position = u_projTrans * a_position;" +
            "}";

    /**
     * 骨骼动画片段着色器
     */
    public final static String FRAGMENT_SHADER_SPINE =
            "precision mediump float;" +
            "varying vec4 v_light;" +
            "varying vec4 v_dark;" +
            "varying vec2 v_texCoords;" +
            "uniform sampler2D u_texture;" +
            "void main () {" +
                "vec4 texColor = texture2D(u_texture, v_texCoords);" +
                "gl_FragColor.a = texColor.a * v_light.a;" +
                "gl_FragColor.rgb = ((texColor.a - 1.0) * v_dark.a + 1.0 - texColor.rgb) * v_dark.rgb + texColor.rgb * v_light.rgb;" +
            "}";

    /**
     * 纯色片段着色器
     */
    public final static String FRAGMENT_SHADER_GRAPHIC =
            "precision mediump float;" +
            "uniform vec4 uColor;" +
            "void main(){" +
                "gl_FragColor = uColor;" +
            "}";

    /**
     * 蒙版顶点着色器
     */
    public final static String VERTEX_SHADER_SRC_MASK =
            "attribute vec4 aPosition;" +
            "attribute vec2 aTextureCoordinates;" +
            "varying vec2 vTextureCoordinates;" +
            "varying vec4 clipPos;" +
            "uniform mat4 clipMatrix;" +
            "void main(){" +
            "gl_Position = aPosition;" +
            "clipPos = clipMatrix * aPosition;" +
            "vTextureCoordinates = aTextureCoordinates;" +
            "vTextureCoordinates.y = 1.0 - vTextureCoordinates.y;" +
            "}";

    /**
     * 蒙版预乘片段着色器
     */
    public final static String FRAGMENT_SHADER_SRC_MASK_PREMULTIPLIED_ALPHA =
            "precision mediump float;" +
            "varying vec2 vTextureCoordinates;" +
            "varying vec4 clipPos;" +
            "uniform vec4 baseColor;" +
            "uniform vec4 channelFlag;" +
            "uniform sampler2D uTextureUnit;" +
            "uniform sampler2D uTextureMask;" +
            "void main(){" +
                "vec4 mainTexture = texture2D(uTextureUnit, vTextureCoordinates) * baseColor;" +
                "vec4 clipMask = (1.0 - texture2D(uTextureMask, clipPos.xy / clipPos.w)) * channelFlag;" +
                "float maskVal = clipMask.r + clipMask.g + clipMask.b + clipMask.a;" +
                "gl_FragColor = mainTexture * maskVal;" +
            "}";

    /**
     * 设置蒙版片段着色器
     */
    public final static String FRAGMENT_SHADER_SRC_SETUP_MASK =
            "precision mediump float;" +
            "varying vec2 vTextureCoordinates;" +
            "varying vec4 vMyPos;" +
            "uniform vec4 baseColor;" +
            "uniform vec4 channelFlag;" +
            "uniform sampler2D uTextureUnit;" +
            "void main(){" +
            "float isInside = step(baseColor.x, vMyPos.x/vMyPos.w) " +
            "* step(baseColor.y, vMyPos.y/vMyPos.w) " +
            "* step(vMyPos.x/vMyPos.w, baseColor.z) " +
            "* step(vMyPos.y/vMyPos.w, baseColor.w);" +
            "gl_FragColor = channelFlag * texture2D(uTextureUnit, vTextureCoordinates).a * isInside;" +
            "}";

    /**
     * 设置蒙版顶点着色器
     */
    public final static String VERTEX_SHADER_SRC_SETUP_MASK =
            "attribute vec4 aPosition;" +
            "attribute vec2 aTextureCoordinates;" +
            "varying vec2 vTextureCoordinates;" +
            "varying vec4 vMyPos;" +
            "uniform mat4 clipMatrix;" +
            "void main(){" +
            "gl_Position = clipMatrix * aPosition;" +
            "vMyPos = clipMatrix * aPosition;" +
            "vTextureCoordinates = aTextureCoordinates;" +
            "vTextureCoordinates.y = 1.0 - vTextureCoordinates.y;" +
            "}";

    /**
     * 天气片段着色器
     */
    public final static String FRAGMENT_SHADER_WEATHER =
            "precision mediump float;" +
            "uniform sampler2D uTextureUnit;" +
            "varying float v_rotation;" +
            "void main(){" +
                "vec2 rotated = vec2(" +
                    "cos(v_rotation) * (gl_PointCoord.x - 0.5) + sin(v_rotation) * (gl_PointCoord.y - 0.5) + 0.5," +
                    "cos(v_rotation) * (gl_PointCoord.y - 0.5) - sin(v_rotation) * (gl_PointCoord.x - 0.5) + 0.5" +
                ");" +
                "gl_FragColor = texture2D(uTextureUnit, rotated);" +
            "}";

    /**
     * 天气顶点着色器
     */
    public final static String VERTEX_SHADER_WEATHER =
            "attribute vec3 aPosition;" +
            "attribute vec3 a_rotation;" +
            "attribute vec3 a_speed;" +
            "attribute float a_size;" +
            "uniform float u_time;" +
            "uniform float u_gravity;" +
            "uniform float u_wind;" +
            "varying float v_rotation;" +
            "void main(){" +
                "v_rotation = a_rotation.x + u_time * a_rotation.y;" +
                "vec3 pos = aPosition.xyz;" +
                "float a = pos.z + 2.0;" +
                "pos.x = pos.x + u_time * u_wind * a_speed.x;" +
                "pos.y = pos.y - u_time * a_speed.y * u_gravity * a;" +
                "pos.x += sin(u_time * a_speed.z) * a_rotation.z;" +
                "pos.z += cos(u_time * a_speed.z) * a_rotation.z;" +
                "pos.x = mod(pos.x, 2.0) - 1.0;" +
                "pos.y = mod(pos.y, 2.0) - 1.0;" +
                "pos.z = mod(pos.z, 2.0) - 1.0;" +
                "gl_Position = vec4(pos.xyz, 1.0);" +
                "gl_PointSize = a_size * a;" +
            "}";
}
