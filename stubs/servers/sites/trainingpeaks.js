// Stand-in for TrainingPeaks (oauth.trainingpeaks.com sign-in, api.trainingpeaks.com API): OAuth2 sign-in of its
// one athlete and FIT uploads (v1/file, JSON with the base64 file), each kept as a workout whose Id is answered.
'use strict';
const { readJson } = require('../lib');
const { fitUploadSite } = require('../share');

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
});
