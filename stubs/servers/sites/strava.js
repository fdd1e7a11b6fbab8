// Stand-in for Strava (www.strava.com): OAuth2 sign-in of its one athlete, FIT uploads (kept, checked and
// processed into activities, polled by upload id), the athlete's routes with their streams, and starred segments
// with their live-segment data. The athlete is not premium: only a test's own call to /_standin/athlete may make
// it premium. Routes and segments are put here by a test's own call (/_standin/routes, /_standin/segments).
'use strict';
const { readMultipart, sendJson } = require('../lib');
const { readFields, checkFit, sha256, OAuth2, track } = require('../share');

const athlete = { id: 4101, firstname: 'Ada', lastname: 'Rider', city: 'Girona', country: 'Spain', sex: 'F',
  premium: false, summit: false, measurement_preference: 'meters', ftp: 250, weight: 60 };
const oauth = new OAuth2(athlete, { extra: () => ({ athlete }) });

const uploads = new Map();
const activities = new Map();
const routes = new Map();
const segments = new Map();
let nextId = 1;

function routeSummary(route, detailed) {
  const t = track(route.points);
  const json = { id: route.id, name: route.name, description: route.description || '', type: 1, sub_type: 1,
    athlete: { id: athlete.id }, distance: t.distance[t.distance.length - 1], elevation_gain: t.climb,
    starred: !!route.starred, timestamp: route.timestamp, private: false,
    map: { id: 'r' + route.id, summary_polyline: t.polyline } };
  if (detailed) {
    json.map.polyline = t.polyline;
  }
  return json;
}

function routeStreams(route) {
  const t = track(route.points);
  return [
    { type: 'latlng', data: route.points.map((p) => [p[0], p[1]]), series_type: 'distance' },
    { type: 'altitude', data: route.points.map((p) => p[2] || 0), series_type: 'distance' },
    { type: 'distance', data: t.distance, series_type: 'distance' },
  ];
}

function segmentSummary(segment) {
  const t = track(segment.points);
  const alts = segment.points.map((p) => p[2] || 0);
  const distance = t.distance[t.distance.length - 1];
  const first = segment.points[0];
  const last = segment.points[segment.points.length - 1];
  let maxGrade = 0;
  for (let i = 1; i < alts.length; i++) {
    const d = t.distance[i] - t.distance[i - 1];
    if (d > 0) {
      maxGrade = Math.max(maxGrade, ((alts[i] - alts[i - 1]) / d) * 100);
    }
  }
  const json = { id: segment.id, name: segment.name, activity_type: segment.activity_type || 'Ride',
    distance, average_grade: distance > 0 ? ((alts[alts.length - 1] - alts[0]) / distance) * 100 : 0,
    maximum_grade: maxGrade, elevation_high: Math.max(...alts), elevation_low: Math.min(...alts),
    start_latlng: [first[0], first[1]], end_latlng: [last[0], last[1]], climb_category: 0,
    city: athlete.city, country: athlete.country, private: false, hazardous: !!segment.hazardous, starred: true,
    map: { id: 's' + segment.id, polyline: t.polyline } };
  const pr = segment.efforts.find((e) => e.type === 'pr');
  if (pr) {
    json.athlete_pr_effort = { id: segment.id * 1000, elapsed_time: pr.time[pr.time.length - 1], distance };
  }
  return json;
}

function liveSegment(segment) {
  return { id: segment.id, name: segment.name,
    streams: [{ type: 'latlng', data: segment.points.map((p) => [p[0], p[1]]) },
      { type: 'altitude', data: segment.points.map((p) => p[2] || 0) }],
    efforts: segment.efforts.map((e) => ({ type: e.type, athlete_name: e.athlete_name,
      elapsed_time: e.time[e.time.length - 1], time: e.time })) };
}

function page(list, url) {
  const pageNo = Math.max(1, parseInt(url.searchParams.get('page') || '1', 10));
  const perPage = Math.max(1, parseInt(url.searchParams.get('per_page') || '30', 10));
  return list.slice((pageNo - 1) * perPage, pageNo * perPage);
}

/** An upload is processed on its first poll: a valid, new FIT file becomes an activity. */
function processUpload(upload) {
  if (upload.activity_id || upload.error) {
    return;
  }
  const problem = upload.data_type !== 'fit' ? 'unsupported data_type ' + upload.data_type : checkFit(upload.data);
  const duplicate = [...uploads.values()].find((u) => u !== upload && u.activity_id && u.sha256 === upload.sha256);
  if (problem) {
    upload.error = upload.filename + ': ' + problem;
  } else if (duplicate) {
    upload.error = upload.filename + ' duplicate of activity ' + duplicate.activity_id;
  } else {
    upload.activity_id = nextId++;
    activities.set(upload.activity_id, { id: upload.activity_id, upload_id: upload.id, external_id: upload.external_id });
  }
  upload.status = upload.error ? 'There was an error processing your activity.' : 'Your activity is ready.';
}

function uploadJson(upload) {
  return { id: upload.id, external_id: upload.external_id, error: upload.error || null, status: upload.status,
    activity_id: upload.activity_id || null };
}

async function api(req, res, url, path) {
  if (!oauth.check(req, url)) {
    return sendJson(res, 401, { message: 'Authorization Error', errors: [{ resource: 'Athlete', code: 'invalid' }] });
  }
  let m;
  if (req.method === 'GET' && path === 'athlete') {
    return sendJson(res, 200, athlete);
  }
  if (req.method === 'POST' && path === 'uploads') {
    const { fields, files } = await readMultipart(req);
    if (!files.file) {
      return sendJson(res, 400, { message: 'Bad Request', errors: [{ field: 'file', code: 'empty' }] });
    }
    const upload = { id: nextId++, external_id: fields.external_id, data_type: fields.data_type,
      filename: files.file.filename, data: files.file.data, sha256: sha256(files.file.data),
      status: 'Your activity is still being processed.' };
    uploads.set(upload.id, upload);
    return sendJson(res, 201, uploadJson(upload));
  }
  if (req.method === 'GET' && (m = /^uploads\/(\d+)$/.exec(path))) {
    const upload = uploads.get(Number(m[1]));
    if (!upload) {
      return sendJson(res, 404, { message: 'Record Not Found' });
    }
    processUpload(upload);
    return sendJson(res, 200, uploadJson(upload));
  }
  if (req.method === 'GET' && (m = /^activities\/(\d+)$/.exec(path)) && activities.has(Number(m[1]))) {
    return sendJson(res, 200, activities.get(Number(m[1])));
  }
  if (req.method === 'GET' && (m = /^athletes\/(\d+)\/routes$/.exec(path))) {
    if (Number(m[1]) !== athlete.id) {
      return sendJson(res, 404, { message: 'Record Not Found' });
    }
    return sendJson(res, 200, page([...routes.values()], url).map((r) => routeSummary(r, false)));
  }
  if (req.method === 'GET' && (m = /^routes\/(\d+)(\/streams\/[\w,]+)?$/.exec(path))) {
    const route = routes.get(Number(m[1]));
    if (!route) {
      return sendJson(res, 404, { message: 'Record Not Found' });
    }
    return sendJson(res, 200, m[2] ? routeStreams(route) : routeSummary(route, true));
  }
  if (req.method === 'GET' && path === 'segments/starred') {
    return sendJson(res, 200, page([...segments.values()], url).map(segmentSummary));
  }
  if (req.method === 'GET' && (m = /^(live\/)?segments\/(\d+)$/.exec(path))) {
    const segment = segments.get(Number(m[2]));
    if (!segment) {
      return sendJson(res, 404, { message: 'Record Not Found' });
    }
    return sendJson(res, 200, m[1] ? liveSegment(segment) : segmentSummary(segment));
  }
  return sendJson(res, 404, { message: 'Record Not Found' });
}

async function standin(req, res, url, path) {
  if (req.method === 'GET' && path === 'uploads') {
    return sendJson(res, 200, { uploads: [...uploads.values()].map((u) => Object.assign(uploadJson(u),
      { filename: u.filename, size: u.data.length, sha256: u.sha256 })) });
  }
  if (req.method === 'POST' && path === 'athlete') {
    const fields = await readFields(req);
    if (typeof fields.premium === 'boolean') {
      athlete.premium = fields.premium;
    }
    return sendJson(res, 200, athlete);
  }
  if (req.method === 'POST' && path === 'routes') {
    const fields = await readFields(req);
    const route = { id: nextId++, name: fields.name, description: fields.description, points: fields.points,
      starred: fields.starred, timestamp: Math.floor(Date.now() / 1000) };
    routes.set(route.id, route);
    return sendJson(res, 200, routeSummary(route, true));
  }
  if (req.method === 'POST' && path === 'segments') {
    const fields = await readFields(req);
    const segment = { id: nextId++, name: fields.name, points: fields.points, hazardous: fields.hazardous,
      activity_type: fields.activity_type, efforts: fields.efforts || [] };
    segments.set(segment.id, segment);
    return sendJson(res, 200, segmentSummary(segment));
  }
  return sendJson(res, 404, {});
}

module.exports = {
  hosts: ['www.strava.com'],
  async handle(req, res) {
    const url = new URL('https://www.strava.com' + req.url);
    const path = url.pathname.replace(/\/{2,}/g, '/');
    if (await oauth.route(req, res, url, path, '/oauth/authorize', '/oauth/token')) {
      return;
    }
    if (path.startsWith('/api/v3/')) {
      return api(req, res, url, path.slice('/api/v3/'.length));
    }
    if (path.startsWith('/_standin/')) {
      return standin(req, res, url, path.slice('/_standin/'.length));
    }
    return sendJson(res, 404, {});
  },
};
