var exec = require('cordova/exec');
var cordova = require('cordova');

function action(name) {
    return function () {
        var args = Array.prototype.slice.call(arguments);
        var first = args.findIndex(function (arg) { return typeof arg === 'function'; });
        var callbacks = first < 0 ? [] : args.splice(first);
        exec(callbacks[0], callbacks[1], 'LorvovikAdsPlugin', name, args);
    };
}

// Each action takes its arguments, then optional success and error callbacks:
// LorvovikAdsPlugin.ShowNative('120', onSuccess, onError).
var LorvovikAdsPlugin = {
    // Called by the Java side when a tracked ad opens or closes; the page listens for
    // document events 'adopen' and 'adclosed'.
    notifyAdOpend: function () {
        cordova.fireDocumentEvent('adopen');
    },
    notifyAdClosed: function () {
        cordova.fireDocumentEvent('adclosed');
    }
};
['ShowTopBanner', 'ShowBottomBanner', 'HideBanner', 'ShowFullScreen', 'ShowNative', 'ShowFreeNative',
    'HideNative', 'LogEvent3', 'LogEvent2'].forEach(function (name) {
    LorvovikAdsPlugin[name] = action(name);
});

module.exports = LorvovikAdsPlugin;
