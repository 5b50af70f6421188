/*
 * Mutable set of per-effect shader parameters: blend and effect type, timing values, a
 * four-channel color, a 16-float hue matrix, six mask floats and optional clip data. The
 * constructor allocates and fills every array, so callers can read colorInfo, hue and maskInfo at
 * once. clipInfo stays null until setClipInfo is called.
 */
package com.engine.openglesengine.data;

import com.engine.openglesengine.base.GlobalData;
import com.engine.openglesengine.tool.ToolsUtil;

public class MaterialData {
    public GlobalData.BLEND_TYPE blendType;
    public GlobalData.EFFECT_TYPE type;
    public float duration;
    public float deltaTime;
    public float strength;
    public int durationCount;
    public float[] maskInfo;
    public float[] colorInfo;
    public float[] hue;
    public float[] clipInfo;

    public MaterialData(GlobalData.EFFECT_TYPE _type, float _duration, float _deltaTime, float _strength) {
        initData(_type, _duration, _deltaTime, _strength);
    }

    private void initData(GlobalData.EFFECT_TYPE _type, float _duration, float _deltaTime, float _strength) {
        duration = _duration;
        deltaTime = _deltaTime;
        strength = _strength;
        durationCount = -1;
        colorInfo = new float[4];
        hue = new float[16];
        maskInfo = new float[6];
        clipInfo = null;
        setType(_type);
        // The defaults go through setMaskInfo, so they follow the same copy rule as any later
        // call.
        setMaskInfo(new float[]{0.0f, 0.0f, 1.0f, 1.0f, 1.0f, 0.0f});
        setColorEffect(0.0f, 0.0f, 0.0f, 0.0f, 0);
    }

    public void setBlendType(GlobalData.BLEND_TYPE _type) {
        blendType = _type;
    }

    /**
     * Unlike setMaskInfo, this keeps the caller's array by reference instead of copying it.
     */
    public void setClipInfo(float[] _info) {
        clipInfo = _info;
    }

    /**
     * The color is stored by value, but hue is recomputed in place from rgb, so anyone holding the
     * hue array sees the new matrix.
     */
    public void setColorEffect(float r, float g, float b, float a, int rgb) {
        colorInfo[0] = r;
        colorInfo[1] = g;
        colorInfo[2] = b;
        colorInfo[3] = a;
        ToolsUtil.getInstance().calculateHueMatrix(hue, rgb);
    }

    public void setDurationCount(int _durationCount) {
        durationCount = _durationCount;
    }

    /**
     * Copies into the existing six-slot array. A null argument keeps the old values, a shorter
     * array overwrites only its leading slots, and entries past the sixth are ignored.
     */
    public void setMaskInfo(float[] _info) {
        if (_info == null) {
            return;
        }
        System.arraycopy(_info, 0, maskInfo, 0, Math.min(_info.length, 6));
    }

    public void setType(GlobalData.EFFECT_TYPE _type) {
        type = _type;
    }

    /**
     * Only deltaTime is zeroed; duration, strength and durationCount keep their values.
     */
    public void stopAction() {
        deltaTime = 0.0f;
    }
}
