// 占位页脚本：代替网页游戏本身，接上 App 的钩子（返回键、热更新遮屏、登录回调）并调用 AndroidBridge。
(function () {
  'use strict';

  var PAGE_VERSION = '1.2.0';
  var AUTH_KEY = 'tw_auth';

  // 在 App 外（桌面浏览器）打开时没有 AndroidBridge，改写到控制台
  var bridge = window.AndroidBridge || {
    openUrl: function (url) { console.log('openUrl ' + url); },
    toast: function (msg) { console.log('toast ' + msg); },
    checkUpdate: function () { console.log('checkUpdate'); }
  };

  var $ = function (id) { return document.getElementById(id); };

  function loadAuth() {
    try {
      return JSON.parse(localStorage.getItem(AUTH_KEY) || 'null');
    } catch (e) {
      return null;
    }
  }

  function saveAuth(auth) {
    if (auth) localStorage.setItem(AUTH_KEY, JSON.stringify(auth));
    else localStorage.removeItem(AUTH_KEY);
  }

  function renderAccount() {
    var auth = loadAuth();
    if (!auth) {
      $('account').textContent = '未登录';
      $('login').hidden = false;
      return;
    }
    var parts = Object.keys(auth).map(function (k) { return k + '=' + auth[k]; });
    $('account').textContent = '已登录：' + parts.join(', ');
    $('login').hidden = true;
  }

  function setPanel(open) {
    $('panel').hidden = !open;
  }

  // 返回键：有面板开着就关掉并返回 true，否则 false（App 随即退出）
  window.__androidBack = function () {
    if (!$('panel').hidden) {
      setPanel(false);
      return true;
    }
    return false;
  };

  // 热更新下载中显示遮屏，结束后隐藏
  window.__otaUpdating = function (show) {
    $('cover').hidden = !show;
  };

  // 登录回调 trenchwar://launch?... 的参数
  window.applyXiaodeAuth = function (params) {
    saveAuth(params || {});
    renderAccount();
    bridge.toast('登录成功');
  };

  // 登录服务不在本仓库：占位直接打开本 App 的回调链接，系统把它送回 App
  $('login').onclick = function () {
    bridge.openUrl('trenchwar://launch?uid=guest&t=' + Date.now());
  };
  $('open-panel').onclick = function () { setPanel(true); };
  $('close-panel').onclick = function () { setPanel(false); };
  $('check-update').onclick = function () {
    bridge.toast('正在检查更新');
    bridge.checkUpdate();
  };
  $('logout').onclick = function () {
    saveAuth(null);
    renderAccount();
    setPanel(false);
  };

  $('version').textContent = 'v' + PAGE_VERSION;
  renderAccount();
  console.log('page ready v' + PAGE_VERSION);
})();
