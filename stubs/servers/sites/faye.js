// Stands in for the live-tracking message server (wss://mb.cloud-service.example/faye, StdFayeClient): the real npm
// faye Bayeux server, with an extension that refuses a handshake or publish whose ext.faye_token is not the
// server's token, and a publish on /livetrack/<token> whose token is no cloud user's livetrack_token (as the cloud
// stand-in, sites/cloud.js, holds them). What is published on /livetrack/<token> is kept.
// For tests: GET https://mb.cloud-service.example/_standin/livetrack/<token> lists the messages kept for a token.
'use strict';
const faye = require('faye');
const { sendJson, target } = require('../lib');
const cloud = require('./cloud');

// the token the app's builds are given for this server (StdFayeClient)
const FAYE_TOKEN = 'FAYE_TOKEN_PLACEHOLDER';

const published = new Map(); // live-track token -> [{ data, receivedAt }]
const positions = new Map(); // live-track token -> the last { lat, lon } published

const bayeux = new faye.NodeAdapter({ mount: '/faye', timeout: 45 });

function liveTrackToken(channel) {
  const m = /^\/livetrack\/([^/]+)$/.exec(channel);
  return m ? m[1] : null;
}

bayeux.addExtension({
  incoming(message, callback) {
    const channel = message.channel || '';
    if (channel === '/meta/handshake' || (!channel.startsWith('/meta/') && message.data !== undefined)) {
      const token = message.ext && message.ext.faye_token;
      if (token !== FAYE_TOKEN) {
        message.error = '401::invalid faye_token';
        return callback(message);
      }
    }
    if (channel.startsWith('/meta/') || message.data === undefined) {
      return callback(message);
    }
    const token = liveTrackToken(channel);
    if (!token) {
      message.error = '403:' + channel + ':channel not allowed';
      return callback(message);
    }
    if (!cloud.userForLiveTrackToken(token)) {
      message.error = '403:' + channel + ':unknown live-track token';
    } else {
      if (!published.has(token)) published.set(token, []);
      published.get(token).push({ data: message.data, receivedAt: new Date().toISOString() });
      if (typeof message.data.lat === 'number' && typeof message.data.lon === 'number') {
        positions.set(token, { lat: message.data.lat, lon: message.data.lon });
      }
    }
    callback(message);
  },
});

module.exports = {
  hosts: ['mb.cloud-service.example'],
  lastPositions: () => positions,

  handle(req, res) {
    const { path } = target(req);
    const m = /^\/_standin\/livetrack\/([^/]+)$/.exec(path);
    if (m) {
      sendJson(res, 200, { messages: published.get(m[1]) || [] });
    } else {
      bayeux.handle(req, res);
    }
  },

  upgrade(req, socket, head) {
    bayeux.handleUpgrade(req, socket, head);
  },
};
