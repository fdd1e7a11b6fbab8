// Stand-in for Komoot (auth.komoot.de sign-in, external-api.komoot.de API): OAuth2 sign-in of its one user (the
// token answer names the user), FIT uploads kept as recorded tours, and the user's planned tours, listed in pages
// and handed out with their coordinates. Planned tours are put here by a test's own call (/_standin/tours).
'use strict';
const { readBody, sendJson } = require('../lib');
const { readFields, checkFit, sha256, OAuth2, track } = require('../share');

const user = { username: '7310042', display_name: 'Ada Rider' };
const oauth = new OAuth2(user, { extra: () => ({ username: user.username }) });
const tours = new Map();
let nextId = 1;

function komootDate(ms) {
  return new Date(ms).toISOString().replace('Z', '+0000');
}

function tourSummary(tour) {
  const json = { id: tour.id, name: tour.name, sport: tour.sport, type: tour.type, status: 'private',
    changed_at: komootDate(tour.changedAt), date: komootDate(tour.changedAt) };
  if (tour.points) {
    const t = track(tour.points);
    Object.assign(json, { distance: t.distance[t.distance.length - 1], elevation_up: t.climb,
      start_point: { lat: tour.points[0][0], lng: tour.points[0][1], alt: tour.points[0][2] || 0 } });
  } else {
    Object.assign(json, { size: tour.data.length, sha256: tour.sha256 });
  }
  return json;
}

function tourDetails(tour) {
  const json = tourSummary(tour);
  json._embedded = {
    coordinates: { items: tour.points.map((p, i) => ({ lat: p[0], lng: p[1], alt: p[2] || 0, t: i * 1000 })) },
    directions: { items: [] },
  };
  return json;
}

async function api(req, res, url, path) {
  if (!oauth.check(req, url)) {
    return sendJson(res, 401, { error: 'Unauthorized', message: 'invalid access token' });
  }
  let m;
  if (req.method === 'POST' && path === 'tours') {
    if (url.searchParams.get('data_type') !== 'fit') {
      return sendJson(res, 400, { error: 'BadRequest', message: 'unsupported data_type' });
    }
    const data = await readBody(req);
    const problem = checkFit(data);
    if (problem) {
      return sendJson(res, 400, { error: 'BadRequest', message: problem });
    }
    const tour = { id: nextId++, name: 'Recorded tour', sport: 'racebike', type: 'tour_recorded',
      changedAt: Date.now(), data, sha256: sha256(data) };
    tours.set(tour.id, tour);
    return sendJson(res, 201, tourSummary(tour));
  }
  if (req.method === 'GET' && (m = /^users\/([^/]+)\/tours$/.exec(path))) {
    if (m[1] !== user.username) {
      return sendJson(res, 403, { error: 'Forbidden', message: 'not your tours' });
    }
    const type = url.searchParams.get('type');
    const limit = Math.max(1, parseInt(url.searchParams.get('limit') || '100', 10));
    const pageNo = Math.max(0, parseInt(url.searchParams.get('page') || '0', 10));
    const all = [...tours.values()].filter((t) => !type || t.type === type);
    return sendJson(res, 200, { _embedded: { tours: all.slice(pageNo * limit, (pageNo + 1) * limit).map(tourSummary) },
      page: { size: limit, totalElements: all.length, totalPages: Math.ceil(all.length / limit), number: pageNo } });
  }
  if (req.method === 'GET' && (m = /^tours\/(\d+)$/.exec(path))) {
    const tour = tours.get(Number(m[1]));
    if (!tour || !tour.points) {
      return sendJson(res, 404, { error: 'NotFound', message: 'no such tour' });
    }
    return sendJson(res, 200, tourDetails(tour));
  }
  return sendJson(res, 404, { error: 'NotFound', message: path });
}

async function standin(req, res, path) {
  if (req.method === 'GET' && path === 'tours') {
    return sendJson(res, 200, { tours: [...tours.values()].map(tourSummary) });
  }
  if (req.method === 'POST' && path === 'tours') {
    const fields = await readFields(req);
    const tour = { id: nextId++, name: fields.name, sport: fields.sport || 'racebike', type: 'tour_planned',
      changedAt: Date.now(), points: fields.points };
    tours.set(tour.id, tour);
    return sendJson(res, 200, tourSummary(tour));
  }
  return sendJson(res, 404, {});
}

module.exports = {
  hosts: ['auth.komoot.de', 'external-api.komoot.de'],
  async handle(req, res) {
    const url = new URL('https://' + req.headers.host + req.url);
    const path = url.pathname.replace(/\/{2,}/g, '/').replace(/\/$/, '');
    if (await oauth.route(req, res, url, path, '/oauth/authorize', '/oauth/token')) {
      return;
    }
    if (path.startsWith('/v007/')) {
      return api(req, res, url, path.slice('/v007/'.length));
    }
    if (path.startsWith('/_standin/')) {
      return standin(req, res, path.slice('/_standin/'.length));
    }
    return sendJson(res, 404, {});
  },
};
