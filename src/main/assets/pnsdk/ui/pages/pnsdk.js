/* Shared page script: calls into Java through PnSDKNative.Method(json) and takes the answers Java
   sends back through PnSDK.resolvePromise({promiseId, result, error}). */
var PnSDK = {
    next: 0,
    waiting: {},

    /* Sends {"method", "promiseId", ...fields}; the promise settles when Java answers that id. */
    call: function (method, fields) {
        return new Promise(function (resolve, reject) {
            var id = String(++PnSDK.next);
            PnSDK.waiting[id] = { resolve: resolve, reject: reject };
            PnSDK.send(method, fields, id);
        });
    },

    /* Sends a request; without a promise id for the methods Java does not answer. */
    send: function (method, fields, promiseId) {
        var request = { method: method };
        if (promiseId) {
            request.promiseId = promiseId;
        }
        for (var key in fields || {}) {
            request[key] = fields[key];
        }
        PnSDKNative.Method(JSON.stringify(request));
    },

    /* Called by Java: a non-empty error rejects, otherwise the result (maybe absent) resolves. */
    resolvePromise: function (answer) {
        var waiting = PnSDK.waiting[answer.promiseId];
        if (!waiting) {
            return;
        }
        delete PnSDK.waiting[answer.promiseId];
        if (answer.error) {
            waiting.reject(new Error(answer.error));
        } else {
            waiting.resolve(answer.result);
        }
    },

    /* The SDK's params (appid, guid, deviceid, l, ...); config is the JSON text of
       pnsdk/config.json, whose "server" is the account server's address. */
    params: function () {
        if (!PnSDK.paramsPromise) {
            PnSDK.paramsPromise = PnSDK.call('params').then(function (params) {
                params.configJson = JSON.parse(params.config || '{}');
                params.server = params.configJson.server;
                return params;
            });
        }
        return PnSDK.paramsPromise;
    },

    /* The saved passport, or "" when signed out. */
    jwt: function () {
        return PnSDK.call('get', { key: 'jwt', defaultvalue: '', persistence: true }).then(function (jwt) {
            return jwt || '';
        });
    },

    /* POSTs JSON to the account server; resolves with its JSON answer, rejects with its error. */
    post: function (path, body) {
        return PnSDK.params().then(function (params) {
            return fetch(params.server + path, { method: 'POST', body: JSON.stringify(body) });
        }).then(function (response) {
            return response.json().then(function (answer) {
                if (!response.ok) {
                    throw new Error(answer.error || response.statusText);
                }
                return answer;
            });
        });
    },

    /* The address of an account server page, with the passport and the given fields as query. */
    pageUrl: function (path, fields) {
        return Promise.all([PnSDK.params(), PnSDK.jwt()]).then(function (both) {
            var query = ['jwt=' + encodeURIComponent(both[1])];
            for (var key in fields || {}) {
                if (fields[key] !== undefined && fields[key] !== null) {
                    query.push(encodeURIComponent(key) + '=' + encodeURIComponent(fields[key]));
                }
            }
            return both[0].server + path + '?' + query.join('&');
        });
    },

    /* Signs in with the account server and hands the passport to the SDK. */
    passport: function (provider, openid) {
        var jwt;
        return PnSDK.params().then(function (params) {
            return PnSDK.post('/passport', {
                appid: params.appid, provider: provider, openid: openid,
                deviceid: params.deviceid, guid: params.guid
            });
        }).then(function (answer) {
            jwt = answer.jwt;
            return PnSDK.post('/antiaddiction', { jwt: jwt });
        }).then(function (anti) {
            PnSDK.send('save', { key: 'jwt', value: jwt, persistence: true });
            PnSDK.send('save', { key: 'privateSigned', value: 'true', persistence: false });
            PnSDK.send('save', { key: 'privateAntiAStatus', value: anti.status, persistence: false });
            PnSDK.send('notify', { notice: 'PnSDKPassportNotification' });
            PnSDK.send('close');
        });
    },

    /* Shows a text in the page's element with id "msg". */
    show: function (text) {
        document.getElementById('msg').textContent = text;
    }
};
