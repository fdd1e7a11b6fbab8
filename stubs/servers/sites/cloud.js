// Stand-in for the vendor's cloud account service (www. and staging.cloud-service.example, paths /api/v1/...):
// accounts with e-mail and password, sessions (tokens, sent back as the WF-USER-TOKEN header), kept in memory.
// Tests read what it holds at /_standin/cloud (JSON).
'use strict';
const crypto = require('crypto');
const { readJson, sendJson, target } = require('../lib');

const users = []; // { id, email, password, token, ... the user's fields }

function publicUser(u) {
  const { password, ...rest } = u;
  return rest;
}

function newToken() {
  return crypto.randomBytes(24).toString('hex');
}

async function signIn(req, res) {
  const body = (await readJson(req)) || {};
  const user = users.find((u) => u.email === body.email);
  if (!user || user.password !== body.password) {
    sendJson(res, 401, { error: 'Invalid email or password' });
    return;
  }
  sendJson(res, 200, publicUser(user));
}

async function signUp(req, res) {
  const body = ((await readJson(req)) || {}).user || {};
  if (!body.email || !body.password) {
    sendJson(res, 422, { errors: { email: body.email ? [] : ["can't be blank"], password: body.password ? [] : ["can't be blank"] } });
    return;
  }
  if (users.some((u) => u.email === body.email)) {
    sendJson(res, 422, { errors: { email: ['has already been taken'] } });
    return;
  }
  const now = new Date().toISOString();
  const user = Object.assign({}, body, { id: users.length + 1, token: newToken(), created_at: now, updated_at: now });
  users.push(user);
  sendJson(res, 200, publicUser(user));
}

const routes = [
  ['POST', /^\/api\/v1\/sessions$/, signIn],
  ['POST', /^\/api\/v1\/users$/, signUp],
];

module.exports = {
  hosts: ['www.cloud-service.example', 'staging.cloud-service.example'],

  async handle(req, res) {
    const { path } = target(req);
    if (path === '/_standin/cloud') {
      sendJson(res, 200, { users });
      return;
    }
    for (const [method, re, fn] of routes) {
      const m = re.exec(path);
      if (m && method === req.method) {
        await fn(req, res, m);
        return;
      }
    }
    sendJson(res, 404, { error: 'Not found' });
  },
};
