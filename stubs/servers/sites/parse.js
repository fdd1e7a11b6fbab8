// Stands in for the app's Parse backend (https://parse.backend.example/parse/, ParseUtils): the real npm
// parse-server on Debian's PostgreSQL with PostGIS (postgres.sh makes the database), with the app id and client
// key that ParseUtils gives. Files may be uploaded by the app (it has no Parse user); they are kept in
// .run/parse-files. The cloud function sendMail keeps the mail it is asked to send (there is no mail server).
// For tests: GET /_standin/classes/<Class> lists a class's rows, GET /_standin/mail the mails kept; a test's own
// POST /_standin/classes/<Class> (a row's JSON) and /_standin/files/<name> (the bytes) save what others would;
// POST /_standin/classes/<Class>/<objectId> (fields' JSON) changes that row.
'use strict';
const crypto = require('crypto');
const http = require('http');
const path = require('path');
const express = require('express');

const RUN_DIR = path.join(__dirname, '..', '.run');
process.env.PARSE_SERVER_LOGS_FOLDER = path.join(RUN_DIR, 'parse-logs');
const { ParseServer } = require('parse-server');
const FSFilesAdapter = require('@parse/fs-files-adapter');

const APP_ID = 'YOUR_PARSE_APPLICATION_ID';
const CLIENT_KEY = 'YOUR_PARSE_CLIENT_KEY';
const MASTER_KEY = crypto.randomBytes(16).toString('hex');
const DATABASE_URI = process.env.PARSE_DATABASE_URI || 'postgres://parse:parse@127.0.0.1:5432/parse';

class FilesAdapter extends FSFilesAdapter {
  _getApplicationDir() {
    return path.join(RUN_DIR, 'parse-files');
  }
}

const mails = [];
const app = express();
let serverURL;

function cloud(Parse) {
  Parse.Cloud.define('sendMail', (request) => {
    const { toEmail, fromEmail, fromName, subject, text } = request.params;
    if (!toEmail || !subject) {
      throw new Parse.Error(Parse.Error.VALIDATION_ERROR, 'toEmail and subject are needed');
    }
    mails.push({ toEmail, fromEmail, fromName, subject, text, sentAt: new Date().toISOString() });
    return 'sent';
  });
}

// a request to the REST API with the master key, answered as the API answers it (a creation's 201 as 200)
async function master(res, method, path, body, type) {
  const r = await fetch(serverURL + path, {
    method,
    headers: { 'X-Parse-Application-Id': APP_ID, 'X-Parse-Master-Key': MASTER_KEY, 'Content-Type': type },
    body,
  });
  res.status(r.status === 201 ? 200 : r.status).type('json').send(await r.text());
}

module.exports = {
  hosts: ['parse.backend.example'],

  async start() {
    // the server's own calls (cloud code, health check) go to a loopback port of this process
    const local = http.createServer(app);
    await new Promise((resolve) => local.listen(0, '127.0.0.1', resolve));
    serverURL = `http://127.0.0.1:${local.address().port}/parse`;

    const api = new ParseServer({
      databaseURI: DATABASE_URI,
      appId: APP_ID,
      clientKey: CLIENT_KEY,
      masterKey: MASTER_KEY,
      masterKeyIps: ['127.0.0.1', '::1'],
      serverURL,
      publicServerURL: 'https://parse.backend.example/parse',
      cloud,
      filesAdapter: new FilesAdapter(),
      fileUpload: { enableForPublic: true, enableForAnonymousUser: true, enableForAuthenticatedUser: true },
      allowClientClassCreation: true,
      silent: true,
    });
    await api.start();
    app.get('/_standin/mail', (req, res) => res.json({ mails }));
    const cls = (req) => `/classes/${encodeURIComponent(req.params.cls)}`;
    app.get('/_standin/classes/:cls', (req, res, next) =>
      master(res, 'GET', cls(req) + '?limit=1000').catch(next));
    // what others save there (a route made on the web): a row, a file
    app.post('/_standin/classes/:cls', express.text({ type: '*/*' }), (req, res, next) =>
      master(res, 'POST', cls(req), req.body, 'application/json').catch(next));
    // what others change there (the maker's staff setting a user's row): the fields given, on the row of that id
    app.post('/_standin/classes/:cls/:id', express.text({ type: '*/*' }), (req, res, next) =>
      master(res, 'PUT', `${cls(req)}/${encodeURIComponent(req.params.id)}`, req.body, 'application/json').catch(next));
    app.post('/_standin/files/:name', express.raw({ type: '*/*', limit: '20mb' }), (req, res, next) =>
      master(res, 'POST', `/files/${encodeURIComponent(req.params.name)}`, req.body, 'application/octet-stream')
        .catch(next));
    app.use('/parse', api.app);
  },

  handle(req, res) {
    app(req, res);
  },
};
