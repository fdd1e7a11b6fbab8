// Stands in for Amazon S3 and Cognito Identity (StdAmazonHelper's log and workout uploads).
// S3: the npm s3rver does the work (objects kept in .run/s3), virtual-hosted buckets <bucket>.s3.amazonaws.com;
// the app's two buckets exist. Cognito (cognito-identity.us-east-1.amazonaws.com) is a sign-in service, so a
// plain stand-in: GetId hands out an identity of the pool, GetCredentialsForIdentity a fresh key pair for it,
// which s3rver then accepts (an unknown key is refused).
// For tests: GET https://s3.amazonaws.com/_standin/<bucket>/<key> gives an object's bytes as stored.
'use strict';
const crypto = require('crypto');
const path = require('path');
const S3rver = require('s3rver');
const AWSAccount = require('s3rver/lib/models/account');

const BUCKETS = ['example-first-bucket', 'example-second-bucket'];
const COGNITO_HOST = 'cognito-identity.us-east-1.amazonaws.com';

const s3 = new S3rver({
  directory: path.join(__dirname, '..', '.run', 's3'),
  silent: true,
  configureBuckets: BUCKETS.map((name) => ({ name })),
});
const s3handler = s3.callback();
const account = new AWSAccount(123456789012, 'bolt-standin');

// identityId -> pool id
const identities = new Map();

function cognitoError(res, status, type, message) {
  res.writeHead(status, { 'Content-Type': 'application/x-amz-json-1.1', 'x-amzn-ErrorType': type });
  res.end(JSON.stringify({ __type: type, message }));
}

function cognito(req, res) {
  let body = '';
  req.on('data', (c) => (body += c));
  req.on('end', () => {
    const target = String(req.headers['x-amz-target'] || '').split('.').pop();
    let input;
    try {
      input = JSON.parse(body || '{}');
    } catch (e) {
      return cognitoError(res, 400, 'SerializationException', 'body is not JSON');
    }
    let out;
    if (target === 'GetId') {
      if (!input.IdentityPoolId) return cognitoError(res, 400, 'InvalidParameterException', 'IdentityPoolId');
      const identityId = `us-east-1:${crypto.randomUUID()}`;
      identities.set(identityId, input.IdentityPoolId);
      out = { IdentityId: identityId };
    } else if (target === 'GetCredentialsForIdentity') {
      if (!identities.has(input.IdentityId)) {
        return cognitoError(res, 400, 'ResourceNotFoundException', `Identity '${input.IdentityId}' not found.`);
      }
      const accessKeyId = 'ASIA' + crypto.randomBytes(8).toString('hex').toUpperCase();
      const secretKey = crypto.randomBytes(20).toString('base64');
      account.createKeyPair(accessKeyId, secretKey);
      out = {
        IdentityId: input.IdentityId,
        Credentials: {
          AccessKeyId: accessKeyId,
          SecretKey: secretKey,
          SessionToken: crypto.randomBytes(32).toString('base64'),
          Expiration: Math.floor(Date.now() / 1000) + 3600,
        },
      };
    } else {
      return cognitoError(res, 400, 'UnknownOperationException', target);
    }
    res.writeHead(200, { 'Content-Type': 'application/x-amz-json-1.1' });
    res.end(JSON.stringify(out));
  });
}

async function standin(req, res) {
  const [bucket, ...rest] = decodeURIComponent(req.url.split('?')[0].slice('/_standin/'.length)).split('/');
  const object = await s3.store.getObject(bucket, rest.join('/'));
  if (!object) {
    res.writeHead(404);
    return res.end();
  }
  res.writeHead(200, { 'Content-Type': 'application/octet-stream' });
  object.content.pipe(res);
}

module.exports = {
  hosts: [COGNITO_HOST, 's3.amazonaws.com', /^[a-z0-9][a-z0-9.-]*\.s3\.amazonaws\.com$/],

  async start() {
    await s3.configureBuckets();
  },

  handle(req, res) {
    const host = String(req.headers.host || '').split(':')[0];
    if (host === COGNITO_HOST) {
      cognito(req, res);
    } else if (host === 's3.amazonaws.com' && req.url.startsWith('/_standin/')) {
      standin(req, res).catch((e) => {
        res.writeHead(500);
        res.end(String(e));
      });
    } else {
      s3handler(req, res);
    }
  },
};
