// Bridge to the app's BridgeWebViewClient. Messages for the app wait in a queue; loading
// wvjbscheme://__WVJB_QUEUE_MESSAGE__ in a hidden frame tells the app to fetch them with
// _fetchQueue(). The app sends by calling _handleMessageFromJava(json). A message holds "data" and,
// when an answer is wanted, "callbackId"; an answer holds "responseId" and "responseData".
(function () {
  var queue = [], callbacks = {}, lastId = 0, handler = function () {}, signalled = false, frame;

  function post(message) {
    queue.push(message);
    if (signalled) return;
    signalled = true;
    if (!frame) {
      frame = document.createElement('iframe');
      frame.style.display = 'none';
      document.documentElement.appendChild(frame);
    }
    frame.src = 'wvjbscheme://__WVJB_QUEUE_MESSAGE__';
  }

  window.WebViewJavascriptBridge = {
    // responseCallback, if given, gets the app's answer.
    send: function (data, responseCallback) {
      var message = {data: data};
      if (responseCallback) {
        message.callbackId = 'js_cb_' + (++lastId);
        callbacks[message.callbackId] = responseCallback;
      }
      post(message);
    },
    // messageHandler(data, respond) gets every message from the app.
    init: function (messageHandler) {
      handler = messageHandler;
    },
    _fetchQueue: function () {
      var messages = queue;
      queue = [];
      signalled = false;
      return messages;
    },
    _handleMessageFromJava: function (json) {
      var message = JSON.parse(json);
      if (message.responseId) {
        var callback = callbacks[message.responseId];
        delete callbacks[message.responseId];
        if (callback) callback(message.responseData);
        return;
      }
      handler(message.data, function (data) {
        if (message.callbackId) post({responseId: message.callbackId, responseData: data});
      });
    }
  };
})();
