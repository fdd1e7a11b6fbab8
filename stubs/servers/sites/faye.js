// Stands in for the live-tracking message server (wss://mb.cloud-service.example/faye, StdFayeClient): the real npm
// faye Bayeux server, with an extension that refuses a handshake or publish whose ext.faye_token is not the
// server's token, and a publish on /livetrack/<token> whose token is no cloud user's livetrack_token (as the cloud
// stand-in, sites/cloud.js, holds them). What is published on /livetrack/<token> is kept.
// For tests: GET https://mb.cloud-service.example/_standin/livetrack/<token> lists the messages kept for a token.
'use strict';
const http = require('http');
const faye = require('faye');
const { sendJson, target } = require('../lib');

// the token the app's builds are given for this server (StdFayeClient)
const FAYE_TOKEN = 'FAYE_TOKEN_PLACEHOLDER';

const published = new Map(); // live-track token -> [{ data, receivedAt }]

const bayeux = new faye.NodeAdapter({ mount: '/faye', timeout: 45 });

// The cloud stand-in's users, from what it holds, through this process's own http listener.
function cloudUsers() {
  return new Promise((resolve, reject) => {
    const req = http.get({
      host: process.env.STANDIN_ADDR || '127.0.0.1',
      port: 80,
      path: '/_standin/cloud',
      headers: { Host: 'www.cloud-service.example' },
    }, (res) => {
      let body = '';
      res.on('data', (c) => (body += c));
      res.on('end', () => {
        try {
          resolve(JSON.parse(body).users || []);
        } catch (e) {
          reject(e);
        }
      });
    });
    req.on('error', reject);
  });
}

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
    cloudUsers().then((users) => {
      if (!users.some((u) => u.livetrack_token === token)) {
        message.error = '403:' + channel + ':unknown live-track token';
      } else {
        if (!published.has(token)) published.set(token, []);
        published.get(token).push({ data: message.data, receivedAt: new Date().toISOString() });
      }
      callback(message);
    }, (e) => {
      message.error = '500:' + channel + ':' + e.message;
      callback(message);
    });
  },
});

module.exports = {
  hosts: ['mb.cloud-service.example'],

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
