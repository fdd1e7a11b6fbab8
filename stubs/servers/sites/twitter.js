// Stand-in for Twitter's OAuth 1.0a sign-in and status update (api.twitter.com): every request must carry a valid
// HMAC-SHA1 signature of the registered app (and of the token it uses), a fresh timestamp and an unused nonce.
// request_token -> authorize (its one user, signed in, approves at once) -> access_token -> statuses/update, whose
// tweets are kept (read at /_standin/tweets).
'use strict';
const crypto = require('crypto');
const { readBody, sendJson } = require('../lib');
const { randomToken } = require('../share');

// The apps registered with the site: the consumer key and secret the app's code holds.
const consumers = { YOUR_TWITTER_CONSUMER_KEY: 'YOUR_TWITTER_CONSUMER_SECRET' };
const user = { id: 90210, screen_name: 'ada_rides' };
const requestTokens = new Map();
const accessTokens = new Map();
const nonces = new Set();
const tweets = [];

function encode(s) {
  return encodeURIComponent(s).replace(/[!'()*]/g, (c) => '%' + c.charCodeAt(0).toString(16).toUpperCase());
}

/** The OAuth parameters of a request, when its signature, timestamp and nonce hold; else null. */
function verify(req, url, form, tokenSecretOf) {
  const header = req.headers.authorization || '';
  if (!header.startsWith('OAuth ')) {
    return null;
  }
  const oauth = {};
  for (const m of header.slice(6).matchAll(/([\w%]+)="([^"]*)"/g)) {
    oauth[decodeURIComponent(m[1])] = decodeURIComponent(m[2]);
  }
  const consumerSecret = consumers[oauth.oauth_consumer_key];
  const tokenSecret = oauth.oauth_token === undefined ? '' : tokenSecretOf(oauth.oauth_token);
  const age = Math.abs(Date.now() / 1000 - Number(oauth.oauth_timestamp));
  if (consumerSecret === undefined || tokenSecret === undefined || oauth.oauth_signature_method !== 'HMAC-SHA1'
    || !(age < 300) || !oauth.oauth_nonce || nonces.has(oauth.oauth_nonce)) {
    return null;
  }
  const params = [];
  for (const [k, v] of Object.entries(oauth)) {
    if (k !== 'oauth_signature') {
      params.push([encode(k), encode(v)]);
    }
  }
  for (const [k, v] of url.searchParams) {
    params.push([encode(k), encode(v)]);
  }
  for (const [k, v] of form) {
    params.push([encode(k), encode(v)]);
  }
  params.sort((a, b) => (a[0] === b[0] ? (a[1] < b[1] ? -1 : 1) : (a[0] < b[0] ? -1 : 1)));
  const base = [req.method, encode(url.origin + url.pathname), encode(params.map((p) => p.join('=')).join('&'))]
    .join('&');
  const expected = crypto.createHmac('sha1', encode(consumerSecret) + '&' + encode(tokenSecret)).update(base)
    .digest('base64');
  if (expected !== oauth.oauth_signature) {
    return null;
  }
  nonces.add(oauth.oauth_nonce);
  return oauth;
}

function sendForm(res, values) {
  const body = Buffer.from(new URLSearchParams(values).toString());
  res.writeHead(200, { 'Content-Type': 'application/x-www-form-urlencoded', 'Content-Length': body.length });
  res.end(body);
}

const refused = (res) => sendJson(res, 401, { errors: [{ code: 32, message: 'Could not authenticate you.' }] });

module.exports = {
  hosts: ['api.twitter.com'],
  async handle(req, res) {
    const url = new URL('https://api.twitter.com' + req.url);
    const form = new URLSearchParams((await readBody(req)).toString('utf8'));
    if (url.pathname === '/oauth/request_token' && req.method === 'POST') {
      const oauth = verify(req, url, form, () => undefined);
      if (!oauth || !oauth.oauth_callback) {
        return refused(res);
      }
      const token = randomToken();
      const secret = randomToken();
      requestTokens.set(token, { secret, callback: oauth.oauth_callback });
      return sendForm(res, { oauth_token: token, oauth_token_secret: secret, oauth_callback_confirmed: 'true' });
    }
    if (url.pathname === '/oauth/authorize' && req.method === 'GET') {
      const request = requestTokens.get(url.searchParams.get('oauth_token'));
      if (!request) {
        return sendJson(res, 400, { errors: [{ code: 89, message: 'Invalid or expired token.' }] });
      }
      request.verifier = randomToken();
      const callback = new URL(request.callback);
      callback.searchParams.set('oauth_token', url.searchParams.get('oauth_token'));
      callback.searchParams.set('oauth_verifier', request.verifier);
      res.writeHead(302, { Location: callback.toString() });
      return res.end();
    }
    if (url.pathname === '/oauth/access_token' && req.method === 'POST') {
      const oauth = verify(req, url, form, (t) => (requestTokens.get(t) || {}).secret);
      const request = oauth && requestTokens.get(oauth.oauth_token);
      if (!request || !request.verifier || request.verifier !== oauth.oauth_verifier) {
        return refused(res);
      }
      requestTokens.delete(oauth.oauth_token);
      const token = user.id + '-' + randomToken();
      const secret = randomToken();
      accessTokens.set(token, secret);
      return sendForm(res, { oauth_token: token, oauth_token_secret: secret, user_id: String(user.id),
        screen_name: user.screen_name });
    }
    if (url.pathname === '/1.1/statuses/update.json' && req.method === 'POST') {
      const oauth = verify(req, url, form, (t) => accessTokens.get(t));
      if (!oauth || !oauth.oauth_token || !form.get('status')) {
        return refused(res);
      }
      const tweet = { id_str: String(tweets.length + 7001), text: form.get('status'), user };
      tweets.push(tweet);
      return sendJson(res, 200, tweet);
    }
    if (url.pathname === '/_standin/tweets' && req.method === 'GET') {
      return sendJson(res, 200, { tweets });
    }
    return sendJson(res, 404, { errors: [{ code: 34, message: 'Sorry, that page does not exist.' }] });
  },
};
