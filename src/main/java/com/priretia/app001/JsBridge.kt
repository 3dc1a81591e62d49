/*
 * Connects a page running in a WebView to native login-session storage, a personalization flag,
 * legal pages, one-tap phone number authentication and Alipay pay and auth. The page either calls
 * the annotated methods directly or sends JSON through postMessage, where the channel field picks
 * a handler. Handlers do the native work and answer by evaluating a page resolver function with
 * the request id and a JSON payload. BOOTSTRAP_JS defines those resolvers and the request
 * functions that register a pending promise per id. Bridge calls arrive off the main thread, so
 * every reply and UI action is posted back with runOnUiThread.
 */
package com.priretia.app001

import android.webkit.JavascriptInterface
import android.webkit.WebView
import org.json.JSONObject

/**
 * activity supplies the Context for the stores and the main thread for callbacks. webViewProvider
 * is read at each reply, so if it returns null at that moment the script is dropped without
 * notice.
 */
class JsBridge(
    private val activity: MainActivity,
    private val webViewProvider: () -> WebView?,
) {
    /**
     * The page script wraps Storage.setItem and mirrors the lifeData value here only when its
     * vuexUserinfo has both token and id. Logged-out states are therefore never saved through this
     * path.
     */
    @JavascriptInterface
    fun saveLoginSession(lifeDataJson: String) {
        LoginSessionStore.save(activity, lifeDataJson)
    }

    /**
     * The page's session hooks install once, guarded by __cwypSessionHooked. They wrap
     * Storage.setItem, XMLHttpRequest.open and fetch, then call restore immediately and again at
     * 0, 50, 150, 300, 600, 1200 and 2000 ms. URLs matching the anonymous login endpoints pause
     * restore for 15000 ms.
     */
    @JavascriptInterface
    fun getLoginSession(): String {
        // Returns an empty string when nothing is stored, which the page's restore routine treats
        // as falsy and returns false. Restore also skips while the pause is active, when the saved
        // data lacks token or id, or when localStorage already holds a logged-in lifeData, so it
        // never overwrites a current login.
        return LoginSessionStore.get(activity).orEmpty()
    }

    @JavascriptInterface
    fun clearLoginSession() {
        // The page calls this after opening a URL matching user/logout through XMLHttpRequest or
        // fetch. Before the call it pauses restore for 15000 ms, so the scheduled restore attempts
        // return early.
        LoginSessionStore.clear(activity)
    }

    @JavascriptInterface
    fun openLegalPage(page: String) {
        // JavascriptInterface methods run on a WebView background thread, so starting the activity
        // is posted to the main thread; page is passed through unchanged.
        activity.runOnUiThread {
            PrivacyWebActivity.open(activity, page)
        }
    }

    @JavascriptInterface
    fun getPersonalizationEnabled(): String = if (PersonalizationStore.isEnabled(activity)) "1" else "0"

    @JavascriptInterface
    fun setPersonalizationEnabled(flag: String) {
        // Only "1", or "true" in any letter case, enables the flag; anything else, e.g. "yes" or
        // "", disables it.
        PersonalizationStore.setEnabled(activity, flag == "1" || flag.equals("true", ignoreCase = true))
    }

    @JavascriptInterface
    fun notifyH5Ready() {
        // 由 BOOTSTRAP_JS 中的 __cwypNotifyNativeReady 调用，原生侧无需处理
    }

    @JavascriptInterface
    fun postMessage(json: String) {
        activity.runOnUiThread {
            try {
                val body = JSONObject(json)
                when (body.optString("channel")) {
                    "pnvs" -> handlePnvs(body)
                    "alipay" -> handleAlipay(body)
                    "alipayAuth" -> handleAlipayAuth(body)
                    "resetAuth" -> {
                        AliyunPnvsManager.resetAuthState()
                        AlipayManager.resetPending()
                    }
                }
            } catch (_: Exception) {
            }
        }
    }

    /**
     * A missing id makes optString yield "", so the request is dropped before any permission
     * prompt. The action defaults to getToken when absent. On the page, __cwypPnvsResolve stores
     * maskedMobile and fires cwyp-masked-mobile when that field is truthy. It resolves when the
     * payload has accessToken or an own maskedMobile property, even an empty one, and otherwise
     * rejects with the payload.
     */
    private fun handlePnvs(json: JSONObject) {
        val id = json.optString("id")
        val action = json.optString("action", "getToken")
        if (id.isNullOrEmpty()) return
        activity.requestPhoneStateWithRationale { granted ->
            if (!granted) {
                activity.runOnUiThread {
                    // On denial only getToken gets an explanatory message; prefetchMask gets a
                    // null one.
                    val msg = if (action == "getToken") "未授权电话状态权限，无法使用一键登录" else null
                    // JSONObject.quote turns id into a quoted JS string literal, and the replyJson
                    // result is inlined as the second argument.
                    evaluateJs(
                        "window.__cwypPnvsResolve(${JSONObject.quote(id)}, ${AliyunPnvsManager.replyJson(id, null, null, msg)});"
                    )
                }
                return@requestPhoneStateWithRationale
            }
            if (action == "prefetchMask") {
                // The same AlipayManager.resetPending call runs before getToken and before Alipay
                // auth, so each phone request begins after it.
                AlipayManager.resetPending()
                AliyunPnvsManager.prefetchMaskedPhone(activity) { maskedPhone ->
                    activity.runOnUiThread {
                        // A null masked phone becomes an empty string before the reply is built.
                        val payload = AliyunPnvsManager.replyJson(id, null, maskedPhone ?: "")
                        evaluateJs("window.__cwypPnvsResolve(${JSONObject.quote(id)}, $payload);")
                        // A second script stores the number and fires cwyp-masked-mobile directly,
                        // but only for a non-empty number. Single quotes are backslash-escaped
                        // because the value sits inside a single-quoted JS literal.
                        if (!maskedPhone.isNullOrEmpty()) {
                            evaluateJs(
                                """
                                    (function(m){
                                      try{
                                        window.__cwypMaskedMobile=m;
                                        window.dispatchEvent(new CustomEvent('cwyp-masked-mobile',{detail:m}));
                                      }catch(e){}
                                    })('${maskedPhone.replace("'", "\\'")}');
                                    """.trimIndent()
                            )
                        }
                    }
                }
                return@requestPhoneStateWithRationale
            }
            // Once permission is granted, any action other than prefetchMask and getToken ends
            // here with no reply.
            if (action != "getToken") return@requestPhoneStateWithRationale
            AlipayManager.resetPending()
            AliyunPnvsManager.getLoginToken(activity) { result ->
                activity.runOnUiThread {
                    // Success replies with the token; failure replies with the exception message,
                    // which may be null.
                    val payload = result.fold(
                        onSuccess = { token -> AliyunPnvsManager.replyJson(id, token) },
                        onFailure = { err -> AliyunPnvsManager.replyJson(id, null, null, err.message) }
                    )
                    evaluateJs("window.__cwypPnvsResolve(${JSONObject.quote(id)}, $payload);")
                }
            }
        }
    }

    /**
     * Requests without an id, or with an action other than pay, are dropped with no reply. A
     * missing orderInfo becomes "".
     */
    private fun handleAlipay(json: JSONObject) {
        val id = json.optString("id")
        if (id.isNullOrEmpty()) return
        if (json.optString("action") != "pay") return
        val orderInfo = json.optString("orderInfo")
        AlipayManager.pay(activity, orderInfo) { result ->
            activity.runOnUiThread {
                val payload = result.fold(
                    onSuccess = { map ->
                        JSONObject().apply {
                            // Each entry of the result map is copied as a JSON field under its own
                            // key.
                            map.forEach { (k, v) -> put(k, v) }
                        }.toString()
                    },
                    onFailure = { err ->
                        JSONObject()
                            .put("resultStatus", "6001")
                            .put("msg", err.message ?: "支付宝支付失败")
                            .toString()
                    }
                )
                // __cwypAlipayResolve sets resultStatus to '9000' and resolves in three cases:
                // resultStatus or ResultStatus trims to '9000'; the result text matches a
                // success:true or code:10000 pattern; or result parses as JSON whose
                // alipay_trade_app_pay_response.code is '10000'. The native failure payload with
                // resultStatus '6001' matches none of these, since JSON.parse of its empty result
                // throws. It therefore rejects with msg and '6001'.
                evaluateJs("window.__cwypAlipayResolve(${JSONObject.quote(id)}, $payload);")
            }
        }
    }

    /**
     * Phone-auth state and pending Alipay state are both reset before authorizing. Requests
     * without an id, or with an action other than auth, are dropped.
     */
    private fun handleAlipayAuth(json: JSONObject) {
        val id = json.optString("id")
        if (id.isNullOrEmpty()) return
        if (json.optString("action") != "auth") return
        val authInfo = json.optString("authInfo")
        AliyunPnvsManager.resetAuthState()
        AlipayManager.resetPending()
        AlipayManager.auth(activity, authInfo) { result ->
            activity.runOnUiThread {
                val payload = result.fold(
                    onSuccess = { map ->
                        JSONObject().apply { map.forEach { (k, v) -> put(k, v) } }.toString()
                    },
                    onFailure = { err ->
                        JSONObject()
                            .put("result", "FAILED")
                            .put("msg", err.message ?: "支付宝授权失败")
                            .toString()
                    },
                )
                // __cwypAlipayAuthResolve resolves when the payload has auth_code. Otherwise it
                // takes auth_code from result, either as a URL-decoded auth_code= value
                // ("a=1&auth_code=x%20y" gives "x y") or from result parsed as JSON, and rejects
                // if neither works. The native failure payload's result FAILED matches neither
                // form, so it rejects.
                evaluateJs("window.__cwypAlipayAuthResolve(${JSONObject.quote(id)}, $payload);")
            }
        }
    }

    /**
     * Does nothing when the provider returns null; the null callback discards the script's return
     * value.
     */
    private fun evaluateJs(script: String) {
        webViewProvider()?.evaluateJavascript(script, null)
    }

    companion object {
        /**
         * This is a raw string, so ${'$'} is needed to emit a literal $ for uni.$u. Inside one
         * try/catch, the script defines splash helpers, appends viewport-fit=cover, measures the
         * top inset and injects CSS once by element id. It also wraps uni.getSystemInfoSync once,
         * marked by __safePatched, filling statusBarHeight from statusBarHeight, then
         * safeAreaInsets.top, then the measured value. patch reruns on DOMContentLoaded and 50 ms
         * after load. Request functions build ids like pnvs_<time>_<6 chars> and reject at once
         * when CwypAndroidBridge.postMessage is missing.
         */
        const val BOOTSTRAP_JS = """
(function(){
  try {
    window.__cwypClientType='android';
    window.__cwypHideSplash=window.__cwypHideSplash||function(){var el=document.getElementById('cwyp-splash');if(!el||el.classList.contains('cwyp-splash--out'))return;el.classList.add('cwyp-splash--out');setTimeout(function(){if(el.parentNode)el.parentNode.removeChild(el)},360);};
    window.__cwypTryHideSplash=window.__cwypTryHideSplash||function(){var tab=document.querySelector('uni-tabbar')||document.querySelector('.uni-tabbar-bottom')||document.querySelector('.uni-tabbar')||document.querySelector('#app .uni-app')||document.querySelector('uni-page');if(tab){window.__cwypHideSplash();window.__cwypNotifyNativeReady&&window.__cwypNotifyNativeReady();return true;}return false;};
    window.__cwypNotifyNativeReady=window.__cwypNotifyNativeReady||function(){try{if(window.CwypAndroidBridge&&window.CwypAndroidBridge.notifyH5Ready){window.CwypAndroidBridge.notifyH5Ready();}}catch(e){}};
    var m=document.querySelector('meta[name=viewport]');
    if(m&&m.content.indexOf('viewport-fit')<0){m.content+=', viewport-fit=cover';}
    function readTop(){
      var d=document.createElement('div');
      d.style.cssText='position:fixed;top:0;left:0;width:0;height:constant(safe-area-inset-top);height:env(safe-area-inset-top);pointer-events:none;';
      document.documentElement.appendChild(d);
      var t=d.offsetHeight||0;
      document.documentElement.removeChild(d);
      return t;
    }
    function injectCss(){
      if(document.getElementById('cwyp-safe-area-css'))return;
      var s=document.createElement('style');
      s.id='cwyp-safe-area-css';
      s.textContent='.leftTaskIcon,.topBarLeftIcon{top:env(safe-area-inset-top,0)!important;}.sh-page-bar.box .back,.sh-page-bar.exchange .back{position:fixed!important;z-index:100!important;top:calc(env(safe-area-inset-top,0) + 5px)!important;}.topBarWrap{top:env(safe-area-inset-top,0)!important;}.checkin-page .banner-mask,.checkin-page .nav-bar,.page-nav,.rule-hero{padding-top:env(safe-area-inset-top,0)!important;box-sizing:border-box;}.sh-page.search #header.fixed,.sh-page.product-detail #header.fixed{padding-top:env(safe-area-inset-top,0)!important;box-sizing:border-box;}.box-page .notice-wrap,.box-page .box-roll-notice{z-index:5!important;}.box-page .box-rule-btn{z-index:100!important;pointer-events:auto!important;top:calc(env(safe-area-inset-top,0) + 20px)!important;}';
      document.documentElement.appendChild(s);
    }
    function patch(){
      var top=readTop();
      if(top>0){
        document.documentElement.style.setProperty('--status-bar-height',top+'px');
        document.documentElement.style.setProperty('--safe-area-inset-top',top+'px');
      }
      injectCss();
      if(typeof uni!=='undefined'&&uni.getSystemInfoSync&&!uni.getSystemInfoSync.__safePatched){
        var orig=uni.getSystemInfoSync.bind(uni);
        uni.getSystemInfoSync=function(){
          var info=orig();
          var t=info.statusBarHeight||0;
          if(!t&&info.safeAreaInsets&&info.safeAreaInsets.top)t=info.safeAreaInsets.top;
          if(!t&&top)t=top;
          if(t)info.statusBarHeight=t;
          if(!info.safeAreaInsets)info.safeAreaInsets={top:t,bottom:0,left:0,right:0};
          else if(t)info.safeAreaInsets.top=t;
          return info;
        };
        uni.getSystemInfoSync.__safePatched=true;
      }
    }
    patch();
    document.addEventListener('DOMContentLoaded',patch);
    window.addEventListener('load',function(){setTimeout(patch,50);});

    window.__cwypPnvsPending=window.__cwypPnvsPending||{};
    window.__cwypPnvsResolve=function(id,payload){
      var p=window.__cwypPnvsPending[id];
      if(!p)return;
      delete window.__cwypPnvsPending[id];
      if(payload&&payload.maskedMobile){
        window.__cwypMaskedMobile=payload.maskedMobile;
        try{window.dispatchEvent(new CustomEvent('cwyp-masked-mobile',{detail:payload.maskedMobile}));}catch(e){}
      }
      if(payload&&payload.accessToken){p.resolve(payload);return;}
      if(payload&&Object.prototype.hasOwnProperty.call(payload,'maskedMobile')){p.resolve(payload);return;}
      p.reject(payload||{msg:'本机号码认证失败'});
    };
    window.__cwypPrefetchPnvsMask=function(){
      return new Promise(function(resolve,reject){
        if(!window.CwypAndroidBridge||!window.CwypAndroidBridge.postMessage){
          reject({msg:'native bridge unavailable'});
          return;
        }
        var id='pnvs_'+Date.now()+'_'+Math.random().toString(36).slice(2,8);
        window.__cwypPnvsPending[id]={resolve:resolve,reject:reject};
        window.CwypAndroidBridge.postMessage(JSON.stringify({channel:'pnvs',id:id,action:'prefetchMask'}));
      });
    };
    window.__cwypGetPnvsToken=function(opts){
      return new Promise(function(resolve,reject){
        if(!window.CwypAndroidBridge||!window.CwypAndroidBridge.postMessage){
          reject({msg:'native bridge unavailable'});
          return;
        }
        var id='pnvs_'+Date.now()+'_'+Math.random().toString(36).slice(2,8);
        window.__cwypPnvsPending[id]={resolve:resolve,reject:reject};
        window.CwypAndroidBridge.postMessage(JSON.stringify({channel:'pnvs',id:id,action:'getToken'}));
      });
    };

    window.__cwypAlipayPending=window.__cwypAlipayPending||{};
    window.__cwypAlipayResolve=function(id,payload){
      var p=window.__cwypAlipayPending[id];
      if(!p)return;
      delete window.__cwypAlipayPending[id];
      payload=payload||{};
      var status=String(payload.resultStatus||payload.ResultStatus||'').trim();
      if(status==='9000'){payload.resultStatus='9000';p.resolve(payload);return;}
      var result=String(payload.result||'');
      if(/success[\"']?\s*[:=]\s*[\"']?true/i.test(result)||/[\"']?code[\"']?\s*[:=]\s*[\"']?10000/i.test(result)){
        payload.resultStatus='9000';p.resolve(payload);return;
      }
      try{
        var inner=JSON.parse(result);
        var trade=inner&&inner.alipay_trade_app_pay_response;
        if(trade&&String(trade.code)==='10000'){payload.resultStatus='9000';p.resolve(payload);return;}
      }catch(e){}
      p.reject({msg:payload.msg||payload.memo||'支付宝支付失败',resultStatus:status||payload.resultStatus||''});
    };
        window.__cwypAlipayPay=function(orderInfo){
          return new Promise(function(resolve,reject){
            if(!window.CwypAndroidBridge||!window.CwypAndroidBridge.postMessage){
              reject({msg:'alipay bridge unavailable'});
              return;
            }
            var id='alipay_'+Date.now()+'_'+Math.random().toString(36).slice(2,8);
            window.__cwypAlipayPending[id]={resolve:resolve,reject:reject};
            window.CwypAndroidBridge.postMessage(JSON.stringify({channel:'alipay',id:id,action:'pay',orderInfo:orderInfo||''}));
          });
        };

        window.__cwypAlipayAuthPending=window.__cwypAlipayAuthPending||{};
        window.__cwypAlipayAuthResolve=function(id,payload){
          var p=window.__cwypAlipayAuthPending[id];
          if(!p)return;
          delete window.__cwypAlipayAuthPending[id];
          payload=payload||{};
          if(payload.auth_code){p.resolve(payload);return;}
          var result=String(payload.result||'');
          var m=result.match(/auth_code=([^&]+)/);
          if(m&&m[1]){payload.auth_code=decodeURIComponent(m[1]);p.resolve(payload);return;}
          try{
            var inner=JSON.parse(result);
            if(inner&&inner.auth_code){payload.auth_code=inner.auth_code;p.resolve(payload);return;}
          }catch(e){}
          p.reject(payload||{msg:'支付宝授权失败'});
        };
        window.__cwypAlipayAuth=function(authInfo){
          return new Promise(function(resolve,reject){
            if(!window.CwypAndroidBridge||!window.CwypAndroidBridge.postMessage){
              reject({msg:'alipay auth bridge unavailable'});
              return;
            }
            var id='alipayauth_'+Date.now()+'_'+Math.random().toString(36).slice(2,8);
            window.__cwypAlipayAuthPending[id]={resolve:resolve,reject:reject};
            window.CwypAndroidBridge.postMessage(JSON.stringify({channel:'alipayAuth',id:id,action:'auth',authInfo:authInfo||''}));
          });
        };
    window.__cwypResetNativeAuth=function(){
      try{window.__cwypPauseSessionRestoreUntil=Date.now()+15000;}catch(e){}
      try{
        if(window.CwypAndroidBridge&&window.CwypAndroidBridge.postMessage){
          window.CwypAndroidBridge.postMessage(JSON.stringify({channel:'resetAuth',action:'reset'}));
        }
      }catch(e){}
    };
    (function(){
      if(window.__cwypSessionHooked)return;
      window.__cwypSessionHooked=true;
      window.__cwypPauseSessionRestoreUntil=window.__cwypPauseSessionRestoreUntil||0;
      window.__cwypSaveLoginSessionToNative=function(raw){
        try{
          if(!raw||!window.CwypAndroidBridge||!window.CwypAndroidBridge.saveLoginSession)return;
          var data=typeof raw==='string'?JSON.parse(raw):raw;
          var u=data&&data.vuexUserinfo;
          if(u&&u.token&&u.id)window.CwypAndroidBridge.saveLoginSession(typeof raw==='string'?raw:JSON.stringify(data));
        }catch(e){}
      };
      window.__cwypRestoreLoginSessionFromNative=function(){
        try{
          if(Date.now()<window.__cwypPauseSessionRestoreUntil)return false;
          if(!window.CwypAndroidBridge||!window.CwypAndroidBridge.getLoginSession)return false;
          var saved=window.CwypAndroidBridge.getLoginSession();
          if(!saved)return false;
          var data=JSON.parse(saved);
          var u=data&&data.vuexUserinfo;
          if(!u||!u.token||!u.id)return false;
          var raw=localStorage.getItem('lifeData');
          var current=raw?JSON.parse(raw):{};
          var cu=current&&current.vuexUserinfo;
          if(cu&&cu.token&&cu.id)return false;
          localStorage.setItem('lifeData',saved);
          if(typeof uni!=='undefined'&&uni.${'$'}u&&uni.${'$'}u.vuex)uni.${'$'}u.vuex('vuexUserinfo',u);
          return true;
        }catch(e){return false;}
      };
      window.__cwypClearNativeLoginSession=function(){
        window.__cwypPauseSessionRestoreUntil=Date.now()+15000;
        try{if(window.CwypAndroidBridge&&window.CwypAndroidBridge.clearLoginSession)window.CwypAndroidBridge.clearLoginSession();}catch(e){}
      };
      var origSet=Storage.prototype.setItem;
      Storage.prototype.setItem=function(k,v){
        origSet.call(this,k,v);
        if(k==='lifeData')window.__cwypSaveLoginSessionToNative(v);
      };
      var logoutRe=/user\/logout/i;
      var anonRe=/user\/(getAlipayAuthInfo|alipayLogin|appleLogin|registerMp|mobilelogin|loginPwd|registerPwd|inviteQuickRegister|getPnvsConfig|logintest)/i;
      function onReqUrl(u){
        var s=String(u||'');
        if(logoutRe.test(s))window.__cwypClearNativeLoginSession();
        if(anonRe.test(s))window.__cwypPauseSessionRestoreUntil=Date.now()+15000;
      }
      var origOpen=XMLHttpRequest.prototype.open;
      XMLHttpRequest.prototype.open=function(m,u){onReqUrl(u);return origOpen.apply(this,arguments);};
      if(window.fetch){
        var origFetch=window.fetch;
        window.fetch=function(input,init){
          onReqUrl(typeof input==='string'?input:(input&&input.url)||'');
          return origFetch.apply(this,arguments);
        };
      }
      window.__cwypRestoreLoginSessionFromNative();
      [0,50,150,300,600,1200,2000].forEach(function(ms){
        setTimeout(window.__cwypRestoreLoginSessionFromNative,ms);
      });
    })();
  }catch(e){}
})();
"""
    }
}
