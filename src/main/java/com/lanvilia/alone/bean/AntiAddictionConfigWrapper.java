package com.lanvilia.alone.bean;

import com.velnelia.opalyer.antiaddictionkit.bean.AntiConfig;

/**
 * A login or register message as sent by the script: its data is the kit's configuration.
 */
public class AntiAddictionConfigWrapper {
    private AntiConfig data;

    public AntiConfig getData() {
        return data;
    }
}
