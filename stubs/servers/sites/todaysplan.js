// Stand-in for TodaysPlan (whats.todaysplan.com.au, and its team host teamsky.todaysplan.com.au): OAuth2 sign-in
// of its one athlete (Api-Key and Bearer token on every call), FIT uploads (multipart "attachment") kept as files,
// and the athlete's planned workouts: the activity search (scheduled in the asked window, in pages) and each
// workout's steps. Workouts are planned by a test's own call (/_standin/workouts {name, day (ms), steps}).
'use strict';
const { readJson, readMultipart, sendJson } = require('../lib');
const { readFields, keepFit, OAuth2 } = require('../share');

const oauth = new OAuth2({ name: 'Ada Rider' });
const files = [];
const workouts = [];

module.exports = {
  hosts: ['whats.todaysplan.com.au', 'teamsky.todaysplan.com.au'],
  async handle(req, res) {
    const url = new URL('https://' + req.headers.host + req.url);
    const path = url.pathname.replace(/\/{2,}/g, '/');
    const signInPath = path.startsWith('/authorize/') ? '/authorize' : path;
    if (await oauth.route(req, res, url, signInPath, '/authorize', '/rest/oauth/access_token')) {
      return;
    }
    let m;
    if (path.startsWith('/rest/') && (!oauth.check(req, url) || !req.headers['api-key'])) {
      return sendJson(res, 401, { error: 'unauthorized' });
    }
    if (path === '/rest/files/upload' && req.method === 'POST') {
      const { fields, files: parts } = await readMultipart(req);
      const file = keepFit(files, fields.filename, parts.attachment ? parts.attachment.data : null);
      return file.problem ? sendJson(res, 400, { error: file.problem }) : sendJson(res, 200, { id: file.id });
    }
    if ((m = /^\/rest\/users\/activities\/search\/(\d+)\/(\d+)$/.exec(path)) && req.method === 'POST') {
      const criteria = ((await readJson(req)) || {}).criteria || {};
      const from = criteria.fromTs || 0;
      const to = criteria.toTs || Number.MAX_SAFE_INTEGER;
      const inWindow = workouts.filter((w) => w.day >= from && w.day < to);
      const results = inWindow.slice(Number(m[1]), Number(m[1]) + Number(m[2]))
        .map((w) => ({ workoutId: w.id, state: 'pending', scheduled: { name: w.name, day: w.day } }));
      return sendJson(res, 200, { result: { results, count: inWindow.length } });
    }
    if ((m = /^\/rest\/plans\/workouts\/fragment\/workout\/(\d+)$/.exec(path)) && req.method === 'GET') {
      const workout = workouts.find((w) => w.id === Number(m[1]));
      return workout ? sendJson(res, 200, { id: workout.id, name: workout.name, description: workout.description || '',
        steps: workout.steps }) : sendJson(res, 404, { error: 'no such workout' });
    }
    if (path === '/_standin/workouts' && req.method === 'POST') {
      const fields = await readFields(req);
      const workout = { id: workouts.length + 501, name: fields.name, description: fields.description,
        day: fields.day, steps: fields.steps };
      workouts.push(workout);
      return sendJson(res, 200, workout);
    }
    if (path === '/_standin/files' && req.method === 'GET') {
      return sendJson(res, 200, { files });
    }
    return sendJson(res, 404, {});
  },
};
