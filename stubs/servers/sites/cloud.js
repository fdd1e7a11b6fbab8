// Stand-in for the vendor's cloud account service (www. and staging.cloud-service.example, paths /api/v1/...), kept in
// memory: accounts with e-mail and password (sign-up, sign-in, password reset), sessions whose token the app sends as
// the WF-USER-TOKEN header, the user, apps and devices, heart-rate and power zones, share settings, routes published
// and crash/application logs uploaded (multipart). Facebook is a sign-in service that is not rebuilt: a Facebook
// access token signs in only once a test's own call has linked it to an account (/_standin/cloud/facebook).
// Tests read what it holds at GET /_standin/cloud and a log's file at /_standin/cloud/logs/<n>; POST
// /_standin/cloud/set {email, resource, values} changes a user's resource as the account's web page would.
// Other modules reach the accounts with require('./cloud'): userForToken(token), and routes.push([method, re, fn]).
'use strict';
const crypto = require('crypto');
const { readJson, readMultipart, sendJson, sendData, target } = require('../lib');

const users = []; // { id, email, password, token, livetrack_token, ... the user's own fields }
const resources = {}; // `${userId}/${name}` -> object: heart_rate_zones, power_zones, share_settings
const apps = []; // { id, user_id, ... }
const devices = []; // { app_id, ... }
const routesPublished = []; // { id, user_id, fields, file: {filename, size, sha256} }
const logs = []; // { kind, user_id, fields, file: {filename, size, sha256}, data }
const passwordResets = []; // { email, at }
const facebookTokens = {}; // access_token -> user id
// Parse's database (sites/parse.js) outlives this process and keys rows by user_id, so each start numbers its
// users from a base of its own: a new account never finds rows of an earlier run's user.
const firstUserId = (Math.floor(Date.now() / 1000) % 10000000) * 100 + 1;
const avatars = {}; // user id -> { type, data }

const USER_FIELDS = ['email', 'first', 'last', 'birth', 'metric_elevation', 'metric_speed_distance',
  'metric_temperature', 'metric_weight', 'weight', 'height', 'gender'];

function now() {
  return new Date().toISOString();
}

function newToken() {
  return crypto.randomBytes(24).toString('hex');
}

function userForToken(token) {
  return users.find((u) => token && u.token === token);
}

function userJson(req, u) {
  const { password, ...rest } = u;
  if (avatars[u.id]) rest.avatar = { url: 'https://' + req.headers.host + '/avatars/' + u.id + '/' + avatars[u.id].name };
  return rest;
}

function fileInfo(f) {
  return f && { filename: f.filename, size: f.data.length, sha256: crypto.createHash('sha256').update(f.data).digest('hex') };
}

/** The signed-in user the request's token names, who must be the user of the path when it names one. */
function authorize(req, res, userId) {
  const user = userForToken(req.headers['wf-user-token']);
  if (!user || (userId !== undefined && user.id !== Number(userId))) {
    sendJson(res, 401, { error: 'Invalid token' });
    return null;
  }
  return user;
}

async function signIn(req, res) {
  const body = (await readJson(req)) || {};
  const user = users.find((u) => u.email === body.email);
  if (!user || user.password !== body.password) {
    sendJson(res, 401, { error: 'Invalid email or password' });
    return;
  }
  sendJson(res, 200, userJson(req, user));
}

async function signInFacebook(req, res) {
  const body = (await readJson(req)) || {};
  const user = users.find((u) => u.id === facebookTokens[body.access_token]);
  if (!user) {
    sendJson(res, 401, { error: 'Invalid Facebook token' });
    return;
  }
  sendJson(res, 200, userJson(req, user));
}

async function signUp(req, res) {
  const body = ((await readJson(req)) || {}).user || {};
  const blank = ['email', 'password'].filter((k) => !body[k]);
  if (blank.length) {
    sendJson(res, 422, { errors: Object.fromEntries(blank.map((k) => [k, ["can't be blank"]])) });
    return;
  }
  if (users.some((u) => u.email === body.email)) {
    sendJson(res, 422, { errors: { email: ['has already been taken'] } });
    return;
  }
  const user = { id: firstUserId + users.length, token: newToken(), livetrack_token: newToken(), created_at: now() };
  for (const k of USER_FIELDS) if (body[k] !== undefined) user[k] = body[k];
  user.password = body.password;
  user.updated_at = user.created_at;
  users.push(user);
  sendJson(res, 200, userJson(req, user));
}

async function resetPassword(req, res) {
  const body = (await readJson(req)) || {};
  if (!users.some((u) => u.email === body.email)) {
    sendJson(res, 404, { error: 'No account for this e-mail' });
    return;
  }
  passwordResets.push({ email: body.email, at: now() });
  sendJson(res, 200, { email: body.email });
}

function getUser(req, res, m) {
  const user = authorize(req, res, m[1]);
  if (user) sendJson(res, 200, userJson(req, user));
}

async function putUser(req, res, m) {
  const user = authorize(req, res, m[1]);
  if (!user) return;
  const body = ((await readJson(req)) || {}).user || {};
  for (const k of USER_FIELDS) if (body[k] !== undefined) user[k] = body[k];
  // a new avatar arrives as a data URL: data:image/jpg;base64,...
  const avatar = typeof body.avatar === 'string' && /^data:([^;]+);base64,(.*)$/.exec(body.avatar);
  if (avatar) {
    avatars[user.id] = { name: 'avatar-' + Date.now() + '.jpg', type: avatar[1], data: Buffer.from(avatar[2], 'base64') };
  }
  user.updated_at = now();
  sendJson(res, 200, userJson(req, user));
}

function getAvatar(req, res, m) {
  const avatar = avatars[m[1]];
  if (!avatar || avatar.name !== m[2]) {
    sendJson(res, 404, { error: 'Not found' });
    return;
  }
  sendData(res, 200, avatar.data, avatar.type);
}

function resource(name) {
  return {
    get(req, res, m) {
      const user = authorize(req, res, m[1]);
      if (user) sendJson(res, 200, resources[user.id + '/' + name] || { user_id: user.id });
    },
    async post(req, res, m) {
      const user = authorize(req, res, m[1]);
      if (!user) return;
      const body = (await readJson(req)) || {};
      const { id, user_id, created_at, updated_at, ...values } = body;
      sendJson(res, 200, setResource(user, name, values));
    },
  };
}

function setResource(user, name, values) {
  const key = user.id + '/' + name;
  const old = resources[key] || { id: Object.keys(resources).length + 1, user_id: user.id, created_at: now() };
  resources[key] = Object.assign({}, old, values, { updated_at: now() });
  return resources[key];
}

async function postApp(req, res) {
  const user = authorize(req, res);
  if (!user) return;
  const body = (await readJson(req)) || {};
  let app = apps.find((a) => a.user_id === user.id && a.device_token === body.device_token);
  if (app) {
    Object.assign(app, body, { updated_at: now() });
  } else {
    app = Object.assign({}, body, { id: apps.length + 1, user_id: user.id, created_at: now(), updated_at: now() });
    apps.push(app);
  }
  sendJson(res, 200, app);
}

async function postDevice(req, res, m) {
  const user = authorize(req, res);
  if (!user) return;
  const app = apps.find((a) => a.id === Number(m[1]) && a.user_id === user.id);
  if (!app) {
    sendJson(res, 404, { error: 'No such app' });
    return;
  }
  const body = ((await readJson(req)) || {}).device || {};
  let device = devices.find((d) => d.app_id === app.id && d.uuid === body.uuid);
  if (device) {
    Object.assign(device, body, { updated_at: now() });
  } else {
    device = Object.assign({}, body, { id: devices.length + 1, app_id: app.id, created_at: now(), updated_at: now() });
    devices.push(device);
  }
  sendJson(res, 200, device);
}

async function postRoute(req, res) {
  const user = authorize(req, res);
  if (!user) return;
  const { fields, files } = await readMultipart(req);
  if (!files['route[file]'] || !fields['route[name]']) {
    sendJson(res, 422, { error: 'A route needs a name and a file' });
    return;
  }
  const route = { id: routesPublished.length + 1, user_id: user.id, created_at: now(), updated_at: now() };
  for (const [k, v] of Object.entries(fields)) {
    const name = /^route\[(.*)\]$/.exec(k);
    if (name) route[name[1]] = v;
  }
  route.file = fileInfo(files['route[file]']);
  routesPublished.push(route);
  sendJson(res, 200, route);
}

function postLog(kind) {
  return async (req, res, m) => {
    const user = authorize(req, res, m[1]);
    if (!user) return;
    const { fields, files } = await readMultipart(req);
    if (!files.file) {
      sendJson(res, 422, { error: 'No file' });
      return;
    }
    const log = { id: logs.length + 1, kind, user_id: user.id, fields, file: fileInfo(files.file), created_at: now() };
    logs.push(Object.assign({ data: files.file.data }, log));
    sendJson(res, 200, log);
  };
}

async function standinSet(req, res) {
  const body = (await readJson(req)) || {};
  const user = users.find((u) => u.email === body.email);
  if (!user) {
    sendJson(res, 404, { error: 'No such user' });
    return;
  }
  if (body.resource === 'facebook') {
    facebookTokens[body.values.access_token] = user.id;
    sendJson(res, 200, {});
  } else {
    sendJson(res, 200, setResource(user, body.resource, body.values || {}));
  }
}

function standinState(req, res) {
  sendJson(res, 200, {
    users: users.map((u) => userJson(req, u)), resources, apps, devices, routes: routesPublished, passwordResets,
    logs: logs.map(({ data, ...log }) => log),
  });
}

function standinLog(req, res, m) {
  const log = logs[Number(m[1]) - 1];
  if (log) sendData(res, 200, log.data);
  else sendJson(res, 404, { error: 'Not found' });
}

const zones = ['heart_rate_zones', 'power_zones', 'share_settings'].map((name) => [name, resource(name)]);

const routes = [
  ['POST', /^\/api\/v1\/sessions$/, signIn],
  ['POST', /^\/api\/v1\/sessions\/facebook$/, signInFacebook],
  ['POST', /^\/api\/v1\/users$/, signUp],
  ['POST', /^\/api\/v1\/password_resets$/, resetPassword],
  ['GET', /^\/api\/v1\/users\/(\d+)$/, getUser],
  ['PUT', /^\/api\/v1\/users\/(\d+)$/, putUser],
  ['GET', /^\/avatars\/(\d+)\/([^/]+)$/, getAvatar],
  ...zones.map(([name, r]) => ['GET', new RegExp('^/api/v1/users/(\\d+)/' + name + '$'), r.get]),
  ...zones.map(([name, r]) => ['POST', new RegExp('^/api/v1/users/(\\d+)/' + name + '$'), r.post]),
  ['POST', /^\/api\/v1\/apps$/, postApp],
  ['POST', /^\/api\/v1\/apps\/(\d+)\/devices$/, postDevice],
  ['POST', /^\/api\/v1\/routes$/, postRoute],
  ['POST', /^\/api\/v1\/users\/(\d+)\/crash_logs$/, postLog('crash')],
  ['POST', /^\/api\/v1\/users\/(\d+)\/application_logs$/, postLog('application')],
  ['GET', /^\/_standin\/cloud$/, standinState],
  ['GET', /^\/_standin\/cloud\/logs\/(\d+)$/, standinLog],
  ['POST', /^\/_standin\/cloud\/set$/, standinSet],
];

module.exports = {
  hosts: ['www.cloud-service.example', 'staging.cloud-service.example'],
  routes,
  userForToken,
  userForLiveTrackToken: (token) => users.find((u) => u.livetrack_token === token),

  async handle(req, res) {
    const { path } = target(req);
    let pathKnown = false;
    for (const [method, re, fn] of routes) {
      const m = re.exec(path);
      if (!m) continue;
      pathKnown = true;
      if (method === req.method) {
        await fn(req, res, m);
        return;
      }
    }
    sendJson(res, pathKnown ? 405 : 404, { error: pathKnown ? 'Method not allowed' : 'Not found' });
  },
};
