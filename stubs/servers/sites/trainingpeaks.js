// Stand-in for TrainingPeaks (oauth.trainingpeaks.com sign-in, api.trainingpeaks.com API): OAuth2 sign-in of its
// one athlete, FIT uploads (v1/file, JSON with the base64 file), each kept as a workout whose Id is answered, and
// the athlete's planned workouts of the day (WOD): those planned from the asked day for numberOfDays, and each one's
// structure as a JSON file. Workouts are planned by a test's own call (/_standin/plans {Title, WorkoutDay,
// Structure, PrimaryIntensityMetric}).
'use strict';
const { readJson, sendJson } = require('../lib');
const { readFields, fitUploadSite } = require('../share');

const plans = [];
const DAY_MS = 86400000;

async function more(req, res, url, path, signedIn) {
  let m;
  if (path === '/_standin/plans' && req.method === 'POST') {
    const plan = Object.assign({ Id: plans.length + 3001, WorkoutType: 'Bike' }, await readFields(req));
    plans.push(plan);
    sendJson(res, 200, plan);
    return true;
  }
  if (!path.startsWith('/v1/workouts/wod/') || req.method !== 'GET') {
    return false;
  }
  if (!signedIn) {
    sendJson(res, 401, { Message: 'Authorization has been denied for this request.' });
  } else if ((m = /^\/v1\/workouts\/wod\/file\/(\d+)\/?$/.exec(path))) {
    const plan = plans.find((p) => p.Id === Number(m[1]));
    if (!plan || url.searchParams.get('format') !== 'json') {
      sendJson(res, 404, { Message: 'No such workout file.' });
    } else {
      sendJson(res, 200, { Structure: plan.Structure, PrimaryIntensityMetric: plan.PrimaryIntensityMetric });
    }
  } else if ((m = /^\/v1\/workouts\/wod\/(\d{4}-\d{2}-\d{2})$/.exec(path))) {
    const from = Date.parse(m[1] + 'T00:00:00Z');
    const to = from + Number(url.searchParams.get('numberOfDays') || 1) * DAY_MS;
    sendJson(res, 200, plans.filter((p) => Date.parse(p.WorkoutDay.slice(0, 10) + 'T00:00:00Z') >= from
      && Date.parse(p.WorkoutDay.slice(0, 10) + 'T00:00:00Z') < to).map((p) => ({ Id: p.Id,
      WorkoutType: p.WorkoutType, Title: p.Title, Description: p.Description || '', WorkoutDay: p.WorkoutDay,
      WorkoutFileFormats: ['json'] })));
  } else {
    sendJson(res, 404, { Message: 'No such resource.' });
  }
  return true;
}

module.exports = fitUploadSite({
  hosts: ['oauth.trainingpeaks.com', 'api.trainingpeaks.com'],
  authorizePath: '/oauth/authorize',
  tokenPath: '/oauth/token',
  uploadPath: '/v1/file',
  listName: 'workouts',
  async readUpload(req) {
    const body = (await readJson(req)) || {};
    return { filename: body.Filename, data: typeof body.Data === 'string' ? Buffer.from(body.Data, 'base64') : null };
  },
  answer: (workout) => ({ Id: workout.id, Filename: workout.filename }),
  more,
});
