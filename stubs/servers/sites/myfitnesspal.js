// Stand-in for MyFitnessPal (www.myfitnesspal.com, api.myfitnesspal.com): OAuth2 sign-in of its one user (the
// implicit grant: the access token comes back in the redirect) and the client API's log_cardio_exercise action,
// whose JSON exercise entries (the workout converted by the app) are kept once the access_token header checks out.
'use strict';
const { readBody } = require('../lib');
const { fitUploadSite, keepJson } = require('../share');

module.exports = fitUploadSite({
  hosts: ['www.myfitnesspal.com', 'api.myfitnesspal.com'],
  authorizePath: '/oauth2/authorize',
  tokenPath: '/oauth2/token',
  uploadPath: '/client_api/json/1.1.0',
  listName: 'exercises',
  async readUpload(req) {
    const data = await readBody(req);
    return { filename: null, data: req.headers.action === 'log_cardio_exercise' ? data : null };
  },
  keep: (list, filename, data) => (data ? keepJson(list, filename, data) : { problem: 'unknown action' }),
  answer: (exercise) => ({ exercise_id: exercise.id }),
});
