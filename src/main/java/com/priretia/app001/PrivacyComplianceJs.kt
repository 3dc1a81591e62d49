package com.priretia.app001

/**
 * 隐私合规注入脚本（WebView 端）。
 * 目标：
 * 1) 注册/登录页面提供可勾选同意框，并关联《用户协议/隐私政策/儿童隐私保护声明》
 * 2) 提供“个性化推荐开关”，通过 CwypAndroidBridge 读写开关状态
 * 3) 提供儿童隐私政策入口与完整政策入口
 *
 * 注意：兼容 uni-app 的 hash 路由，每次路由变化/轮询时确保 UI 仍存在（DOM 可能被框架重建）。
 */
object PrivacyComplianceJs {
    /**
     * Injected into the WebView. The window flag makes a repeat injection a no-op. The fixed
     * element ids make both ensure functions idempotent, so run() can fire safely again and again;
     * each hides its UI again once the route leaves its page.
     * It fires at once, after 200 to 4000 ms, on every DOM mutation, and on hashchange and
     * popstate, because the page framework may rebuild the DOM after load. The login guard is a
     * capture-phase click listener on document. It blocks any click whose text matches the login
     * keywords, or that lands inside a button, .u-button or login-classed element, until the
     * checkbox is ticked. Clicks inside the consent bar itself always pass, so the checkbox and
     * links stay usable. Personalization defaults to on when the bridge is absent. A bridge value
     * counts as off only when it is exactly the string '0'. Changes are written back as '1' or
     * '0'. Every bridge call is wrapped in try so a failure cannot stop the other UI from being
     * built.
     */
    val INJECT = """
(function(){
  if(window.__cwypPrivacyComplianceHooked)return;
  window.__cwypPrivacyComplianceHooked=true;

  function openLegal(page){
    try{
      if(window.CwypAndroidBridge&&window.CwypAndroidBridge.openLegalPage){
        window.CwypAndroidBridge.openLegalPage(page||'privacy');
      }
    }catch(e){}
  }
  window.__cwypOpenLegal=openLegal;

  function isLoginPage(){
    var href=location.href||'';
    var path=location.pathname||'';
    return /login/i.test(href)||/login/i.test(path);
  }
  function isSettingPage(){
    var href=location.href||'';
    var path=location.pathname||'';
    return /setting/i.test(href)||/setting/i.test(path)||/system\/setting/i.test(href);
  }

  function ensureLoginConsent(){
    var existing=document.getElementById('cwyp-login-consent');
    if(existing)existing.style.display=isLoginPage()?'':'none';
    if(!isLoginPage())return;
    if(existing)return;
    var host=document.querySelector('.login-body')||document.querySelector('.login-page')||document.body;
    if(!host)return;
    var bar=document.createElement('div');
    bar.id='cwyp-login-consent';
    bar.style.cssText='position:fixed;left:0;right:0;bottom:0;z-index:2147483000;background:rgba(255,255,255,.98);padding:10px 16px calc(12px + env(safe-area-inset-bottom));box-shadow:0 -2px 10px rgba(0,0,0,.06);font-size:13px;color:#333;line-height:1.5;';
    bar.innerHTML='<label style="display:flex;align-items:flex-start;gap:8px;">'+
      '<input id="cwyp-agree-check" type="checkbox" style="margin-top:3px;width:16px;height:16px;flex-shrink:0;" />'+
      '<span>我已阅读并同意'+
      '<a href="javascript:;" data-p="agreement" style="color:#4DB8FF;">《用户服务协议》</a>'+
      '<a href="javascript:;" data-p="privacy" style="color:#4DB8FF;">《隐私政策》</a>'+
      '<a href="javascript:;" data-p="children" style="color:#4DB8FF;">《儿童隐私保护声明》</a>'+
      '</span></label>';
    document.documentElement.appendChild(bar);
    bar.querySelectorAll('a[data-p]').forEach(function(a){
      a.addEventListener('click',function(ev){
        ev.preventDefault();
        openLegal(a.getAttribute('data-p'));
      });
    });
    function agreed(){
      var c=document.getElementById('cwyp-agree-check');
      return !!(c&&c.checked);
    }
    function guard(ev){
      if(agreed())return;
      try{ev.stopPropagation();ev.preventDefault();}catch(e){}
      try{
        if(window.uni&&uni.showToast)uni.showToast({title:'请先勾选并同意相关协议',icon:'none'});
        else alert('请先勾选并同意相关协议');
      }catch(e){alert('请先勾选并同意相关协议');}
      return false;
    }
    document.addEventListener('click',function(ev){
      if(!isLoginPage())return;
      var t=ev.target;
      if(!t)return;
      if(bar.contains(t))return;
      var text=(t.innerText||t.textContent||t.value||'')+'';
      var hit=/登录|一键|支付宝|注册|验证码/.test(text);
      var btn=t.closest&&(t.closest('button')||t.closest('.u-button')||t.closest('[class*=login]'));
      if(hit||btn){guard(ev);}
    },true);
  }

  function ensureSettingExtras(){
    var existing=document.getElementById('cwyp-setting-privacy-extra');
    if(existing)existing.style.display=isSettingPage()?'':'none';
    if(!isSettingPage())return;
    if(existing)return;
    var wrap=document.createElement('div');
    wrap.id='cwyp-setting-privacy-extra';
    wrap.style.cssText='margin:12px;background:#fff;border-radius:10px;overflow:hidden;border:1px solid #f0f0f0;';
    var enabled=true;
    try{
      if(window.CwypAndroidBridge&&window.CwypAndroidBridge.getPersonalizationEnabled){
        enabled=window.CwypAndroidBridge.getPersonalizationEnabled()!=='0';
      }
    }catch(e){}
    wrap.innerHTML=
      '<div style="padding:14px 16px;display:flex;justify-content:space-between;align-items:center;border-bottom:1px solid #f5f5f5;">'+
        '<div><div style="font-size:15px;color:#222;">个性化推荐</div>'+
        '<div style="font-size:12px;color:#999;margin-top:4px;">关闭后不再提供个性化内容推荐</div></div>'+
        '<input id="cwyp-personalization-switch" type="checkbox" '+(enabled?'checked':'')+' style="width:18px;height:18px;" />'+
      '</div>'+
      '<div id="cwyp-open-children" style="padding:14px 16px;display:flex;justify-content:space-between;align-items:center;border-bottom:1px solid #f5f5f5;">'+
        '<div style="font-size:15px;color:#222;">儿童隐私保护声明</div><div style="color:#ccc;">›</div>'+
      '</div>'+
      '<div id="cwyp-open-privacy" style="padding:14px 16px;display:flex;justify-content:space-between;align-items:center;">'+
        '<div style="font-size:15px;color:#222;">隐私政策（完整版）</div><div style="color:#ccc;">›</div>'+
      '</div>';
    var mount=document.querySelector('.setting')||document.querySelector('.sh-page-bar')||document.querySelector('#app')||document.body;
    mount.appendChild(wrap);
    var sw=document.getElementById('cwyp-personalization-switch');
    if(sw){
      sw.addEventListener('change',function(){
        try{
          if(window.CwypAndroidBridge&&window.CwypAndroidBridge.setPersonalizationEnabled){
            window.CwypAndroidBridge.setPersonalizationEnabled(sw.checked?'1':'0');
          }
        }catch(e){}
      });
    }
    var c=document.getElementById('cwyp-open-children');
    if(c)c.addEventListener('click',function(){openLegal('children');});
    var p=document.getElementById('cwyp-open-privacy');
    if(p)p.addEventListener('click',function(){openLegal('privacy');});
  }

  function run(){
    try{ensureLoginConsent();ensureSettingExtras();}catch(e){}
  }
  run();
  [200,600,1200,2500,4000].forEach(function(ms){setTimeout(run,ms);});
  try{
    var mo=new MutationObserver(function(){run();});
    mo.observe(document.documentElement,{childList:true,subtree:true});
  }catch(e){}
  window.addEventListener('hashchange',run);
  window.addEventListener('popstate',run);
})();
""".trimIndent()
}
