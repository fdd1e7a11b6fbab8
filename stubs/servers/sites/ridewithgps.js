// Stand-in for RideWithGPS (ridewithgps.com): its one user signs in with e-mail and password (users/current.json
// answers the user's id and auth token), lists and hands out the user's routes (all, and the pinned ones), and
// keeps uploaded FIT files as trips (multipart, signed with e-mail and password) or trip summaries (form, signed
// with the auth token). Routes are put here by a test's own call (/_standin/routes); /_standin/user names the user.
'use strict';
const { readJson, readBody, readMultipart, sendJson } = require('../lib');
const { readFields, checkFit, sha256, randomToken, track } = require('../share');

const user = { id: 5120, name: 'Ada Rider', email: 'ada@rider.example', password: 'spin-up-the-hill',
  auth_token: randomToken() };
const routes = new Map();
const trips = [];
let nextId = 100;

function routeJson(route, detailed) {
  const t = track(route.points);
  const json = { id: route.id, name: route.name, description: route.description || '', user_id: user.id,
    distance: t.distance[t.distance.length - 1], elevation_gain: t.climb, first_lat: route.points[0][0],
    first_lng: route.points[0][1], updated_at: Math.floor(route.updatedAt / 1000) };
  if (detailed) {
    json.track_points = route.points.map((p, i) => ({ x: p[1], y: p[0], e: p[2] || 0, d: t.distance[i] }));
    json.course_points = [];
  }
  return json;
}

/** The user whose auth token (and the app's api key) the query carries, or who signs with e-mail and password. */
function signedIn(query, fields) {
  if (query.get('auth_token') === user.auth_token && query.get('apikey')) {
    return true;
  }
  return !!(fields && fields.apikey && fields.email === user.email && fields.password === user.password);
}

module.exports = {
  hosts: ['ridewithgps.com'],
  async handle(req, res) {
    const url = new URL('https://ridewithgps.com' + req.url);
    const path = url.pathname.replace(/\/{2,}/g, '/');
    const q = url.searchParams;
    let m;
    if (path === '/users/current.json' && req.method === 'POST') {
      const body = (await readJson(req)) || {};
      if (!signedIn(q, body)) {
        return sendJson(res, 401, { error: 'Invalid email or password' });
      }
      return sendJson(res, 200, { user: { id: user.id, name: user.name, email: user.email, auth_token: user.auth_token } });
    }
    if (path === '/trips' && req.method === 'POST') {
      const { fields, files } = await readMultipart(req);
      if (!signedIn(q, fields)) {
        return sendJson(res, 401, { error: 'Invalid email or password' });
      }
      const problem = files.file ? checkFit(files.file.data) : 'no file';
      if (problem) {
        return sendJson(res, 422, { success: 0, error: problem });
      }
      const trip = { id: nextId++, filename: files.file.filename, size: files.file.data.length,
        sha256: sha256(files.file.data) };
      trips.push(trip);
      return sendJson(res, 200, { success: 1, task_id: trip.id });
    }
    if (path === '/trips.json' && req.method === 'POST') {
      const fields = await readFields(req);
      if (!signedIn(new URLSearchParams(fields), null)) {
        return sendJson(res, 401, { error: 'Invalid auth token' });
      }
      const trip = { id: nextId++, name: fields['trip[name]'], departed_at: fields['trip[departed_at]'],
        distance: Number(fields['trip[distance]']) };
      trips.push(trip);
      return sendJson(res, 200, { id: trip.id });
    }
    if ((m = /^\/users\/(\d+)\/(routes|favorites)\.json$/.exec(path)) && req.method === 'GET') {
      if (!signedIn(q, null) || Number(m[1]) !== user.id) {
        return sendJson(res, 401, { error: 'Unauthorized' });
      }
      const all = [...routes.values()].filter((r) => m[2] === 'routes' || r.pinned);
      const offset = parseInt(q.get('offset') || '0', 10);
      const limit = parseInt(q.get('limit') || '100', 10);
      const results = all.slice(offset, offset + limit).map((r) => (m[2] === 'routes' ? routeJson(r, false)
        : { route: routeJson(r, false) }));
      return sendJson(res, 200, { results, results_count: all.length });
    }
    if ((m = /^\/routes\/(\d+)(\.json)?$/.exec(path)) && req.method === 'GET') {
      if (!signedIn(q, null)) {
        return sendJson(res, 401, { error: 'Unauthorized' });
      }
      const route = routes.get(Number(m[1]));
      return route ? sendJson(res, 200, { type: 'route', route: routeJson(route, true) })
        : sendJson(res, 404, { error: 'Not found' });
    }
    if (path === '/_standin/user' && req.method === 'GET') {
      return sendJson(res, 200, { email: user.email, password: user.password, id: user.id });
    }
    if (path === '/_standin/trips' && req.method === 'GET') {
      return sendJson(res, 200, { trips });
    }
    if (path === '/_standin/routes' && req.method === 'POST') {
      const fields = await readFields(req);
      const route = { id: nextId++, name: fields.name, description: fields.description, points: fields.points,
        pinned: !!fields.pinned, updatedAt: Date.now() };
      routes.set(route.id, route);
      return sendJson(res, 200, routeJson(route, false));
    }
    await readBody(req);
    return sendJson(res, 404, { error: 'Not found' });
  },
};
