package com.engine.sal;

import com.engine.openglesengine.base.JSCallback;

import org.json.JSONObject;

/**
 * What the platform side does for the scripts. SALInterface calls these from its JS callbacks,
 * on the thread that runs the scripts; set through SALInterface.setInteractionObj.
 */
public interface InteractionFactory {
    String SAL_showADVideo(String params, JSCallback callback);

    void errorCatch(String msg);

    void SAL_openWebView(String url, JSCallback callback);

    void SAL_share(String title, String content, JSCallback callback);

    void SAL_recharge();

    void SAL_Login(JSCallback callback);

    void SAL_payMoney(int money, JSONObject param, JSCallback callback);

    JSONObject SAL_getUserData();

    JSONObject SAL_getGameInfo();

    void SAL_exit();

    void SAL_openMenu(JSCallback callback);

    void SAL_collect(String pack, JSCallback callback);

    void SAL_sendMessage(String info, JSCallback callback);

    void SAL_callInput(JSONObject msg, JSCallback callback);

    String SAL_getSign(String key);
}
