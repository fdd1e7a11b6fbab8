// Stand-in for the download servers: update.vendor.example (firmware.php lists the sensor firmware files it holds for
// the device named in the query, and serves them), downloads.example (boltapp/version.json[-<channel>] built from the
// app APKs it holds, and the APKs; map-tile-version.json and /<version>/mappack-gzip.json.gz, the map-pack catalogue
// it makes) and tiles.example (map-packs/<version>/tiles/<z>/<x>/<y>.map.gz). Every answer is read from
// the files under .run/files/<host>/, which setup/downloads.sh makes (the APKs with aapt) and start() below (the
// firmware files, the map-pack catalogue and, for each zoom-8 tile of its packs, a mapsforge map file written by the
// format's own rules: a road, a river, a park and a town of the stand-in's making). Tests read the requests it served at /_standin/downloads.
'use strict';
const fs = require('fs');
const path = require('path');
const zlib = require('zlib');
const crypto = require('crypto');
const { sendJson, sendData, target } = require('../lib');

const files = path.join(__dirname, '..', '.run', 'files');
const served = []; // { host, path, status }

// Sensor firmware: the product id of device_info (its first four hex digits) -> the folder of the device's files.
const FIRMWARE_DIRS = { 0x01: 'KICKR', 0x03: 'RFLKT', 0x06: 'CadencePod', 0x07: 'TICKR', 0x09: 'RFLKTPlus' };
const FIRMWARE_MADE = [ // [folder, vendor, version, release notes]; the highest version of a folder is current
  ['KICKR', 'wahoo', '1.4.2', 'Older release'],
  ['KICKR', 'wahoo', '1.5.7', 'Smoother ERG mode'],
  ['CadencePod', 'wahoo', '1.2.0', 'Faster pairing'],
  ['TICKR', 'wahoo', '2.1.3', 'Battery life'],
];

function versionKey(v) {
  return v.split('.').map((n) => String(Number(n) || 0).padStart(6, '0')).join('.');
}

/** The firmware files one device folder holds: name_vendor.version.bin (and .WFFirmware). */
function firmwareList(dir) {
  const folder = path.join(files, 'update.vendor.example', dir);
  if (!fs.existsSync(folder)) return [];
  const found = {};
  for (const f of fs.readdirSync(folder)) {
    const m = /^(.+)_([^_.]+)\.(\d+(?:\.\d+)*)\.(bin|WFFirmware)$/.exec(f);
    if (m) found[m[1] + '|' + m[2] + '|' + m[3]] = { name: m[1], vendor: m[2], version: m[3] };
  }
  const list = Object.values(found).sort((a, b) => versionKey(a.version).localeCompare(versionKey(b.version)));
  return list.map((fw, i) => {
    const notes = path.join(folder, fw.name + '_' + fw.vendor + '.' + fw.version + '.txt');
    return {
      firmware_name: fw.name,
      firmware_directory: dir,
      firmware_vendor: fw.vendor,
      firmware_version: fw.version,
      firmware_version_simple: Number(fw.version.split('.').join('')),
      firmware_comment: fs.existsSync(notes) ? fs.readFileSync(notes, 'utf8').trim() : '',
      firmware_current_version: i === list.length - 1,
    };
  });
}

function firmwarePhp(query) {
  if (query.get('legacy') === '1') return firmwareList(query.get('device_name') || '');
  const info = query.get('device_info') || '';
  const dir = FIRMWARE_DIRS[parseInt(info.slice(0, 4), 16)];
  return dir ? firmwareList(dir) : [];
}

/** The app versions held for a release channel: { std-version, std-url, beta-..., alpha-... } from the APK names. */
function appVersions(host, channel) {
  const folder = path.join(files, 'downloads.example', 'boltapp', channel || 'default');
  const apks = fs.existsSync(folder) ? fs.readdirSync(folder).map((f) => /^bolt-(\d+)(-beta|-alpha)?\.apk$/.exec(f)).filter(Boolean) : [];
  const out = {};
  for (const level of ['std', 'beta', 'alpha']) {
    // a beta user may take a std release, an alpha user any
    const allowed = { std: [undefined], beta: [undefined, '-beta'], alpha: [undefined, '-beta', '-alpha'] }[level];
    const best = apks.filter((m) => allowed.includes(m[2])).sort((a, b) => Number(b[1]) - Number(a[1]))[0];
    if (best) {
      out[level + '-version'] = Number(best[1]);
      out[level + '-url'] = 'http://' + host + '/boltapp/' + (channel || 'default') + '/' + best[0];
    }
  }
  return out;
}

/** The map-pack versions held: the folders /<version>/ with a catalogue. */
function mapPackVersion() {
  const folder = path.join(files, 'downloads.example');
  const versions = fs.existsSync(folder) ? fs.readdirSync(folder).filter((f) => /^\d+$/.test(f)
    && fs.existsSync(path.join(folder, f, 'mappack-gzip.json.gz'))).map(Number) : [];
  const version = Math.max(0, ...versions);
  return { version, 'std-version': version, 'beta-version': version, 'alpha-version': version };
}

// The map packs of the catalogue the stand-in makes: [id, name, [south, west, north, east]] under one folder, zoom 8.
const MAP_PACK_VERSION = 2;
const MAP_PACKS = [[2, 'Switzerland', [45.8, 5.9, 47.8, 10.5]], [3, 'Austria', [46.4, 9.5, 49.0, 17.2]]];

function tileOf(lat, lon, zoom) {
  const n = 2 ** zoom;
  const r = (lat * Math.PI) / 180;
  return [Math.floor(((lon + 180) / 360) * n), Math.floor(((1 - Math.log(Math.tan(r) + 1 / Math.cos(r)) / Math.PI) / 2) * n)];
}

/** The map-pack catalogue (what the app keeps as mappack-gzip.json): each pack with the zoom-8 tiles of its area. */
function writeCatalogue(version) {
  const subPacks = MAP_PACKS.map(([id, name, [s, w, n, e]]) => {
    const [x0, y0] = tileOf(n, w, 8);
    const [x1, y1] = tileOf(s, e, 8);
    const coords = [];
    for (let x = x0; x <= x1; x++) for (let y = y0; y <= y1; y++) coords.push([x, y]);
    return { id, name, size: 0, tile_sets: [{ zoom: 8, tile_coordinates: coords }] };
  });
  const catalogue = { version, tile_packs: [{ id: 1, name: 'Europe', size: 0, sub_packs: subPacks }] };
  const out = path.join(files, 'downloads.example', String(version), 'mappack-gzip.json.gz');
  fs.mkdirSync(path.dirname(out), { recursive: true });
  fs.writeFileSync(out, zlib.gzipSync(JSON.stringify(catalogue)));
}

// The mapsforge binary map format (version 3): big-endian numbers, variable-byte unsigned (7 bits a byte, high bit
// set on all but the last) and signed (the last byte holds 6 bits and the sign in 0x40) integers, strings as their
// UTF-8 length then bytes, coordinates in microdegrees.
function vbeU(n) {
  const out = [];
  while (n >= 0x80) { out.push((n & 0x7f) | 0x80); n = Math.floor(n / 0x80); }
  out.push(n);
  return out;
}

function vbeS(n) {
  const neg = n < 0;
  let v = Math.abs(n);
  const out = [];
  while (v >= 0x40) { out.push((v & 0x7f) | 0x80); v = Math.floor(v / 0x80); }
  out.push(v | (neg ? 0x40 : 0));
  return out;
}

function str(s) {
  const b = Buffer.from(s, 'utf8');
  return [...vbeU(b.length), ...b];
}

function int(n, bytes) {
  const out = [];
  for (let i = bytes - 1; i >= 0; i--) out.push(Number((BigInt.asUintN(bytes * 8, BigInt(n)) >> BigInt(8 * i)) & 0xffn));
  return out;
}

function tileLat(y, zoom) {
  return (Math.atan(Math.sinh(Math.PI * (1 - (2 * y) / 2 ** zoom))) * 180) / Math.PI;
}

const POI_TAGS = ['place=town'];
const WAY_TAGS = ['highway=primary', 'waterway=river', 'leisure=park'];

/** One zoom-8 tile as a map file: its area, one zoom interval (base 8, zooms 0-21) of one block. */
function mapFile(x, y) {
  const north = tileLat(y, 8);
  const south = tileLat(y + 1, 8);
  const west = (x / 256) * 360 - 180;
  const east = ((x + 1) / 256) * 360 - 180;
  const micro = (d) => Math.round(d * 1e6);
  // a point of the tile, at fractions of its width and height from the north-west corner, as offsets from it
  const at = (fx, fy) => [micro(north + (south - north) * fy) - micro(north), micro(west + (east - west) * fx) - micro(west)];
  const way = (tag, points) => {
    const nodes = [];
    let [lat, lon] = [0, 0];
    for (const [la, lo] of points) { nodes.push(...vbeS(la - lat), ...vbeS(lo - lon)); [lat, lon] = [la, lo]; }
    const body = [0xff, 0xff, (5 << 4) | 1, ...vbeU(tag), 0x00, ...vbeU(1), ...vbeU(points.length), ...nodes];
    return [...vbeU(body.length), ...body];
  };
  const road = way(0, [at(0.1, 0.1), at(0.5, 0.45), at(0.9, 0.9)]);
  const river = way(1, [at(0.1, 0.9), at(0.45, 0.5), at(0.9, 0.1)]);
  const park = way(2, [at(0.6, 0.2), at(0.8, 0.2), at(0.8, 0.4), at(0.6, 0.4), at(0.6, 0.2)]);
  const [tlat, tlon] = at(0.3, 0.7);
  const town = [...vbeS(tlat), ...vbeS(tlon), (5 << 4) | 1, ...vbeU(0), 0x80, ...str('Town ' + x + '-' + y)];
  const zoomTable = [1, 3];
  for (let z = 1; z <= 21; z++) zoomTable.push(0, 0);
  const block = [...vbeU(zoomTable[0]), ...vbeU(zoomTable[1]), ...zoomTable.slice(2).flatMap(vbeU), ...vbeU(town.length),
    ...town, ...road, ...river, ...park];
  const subFile = [...int(5, 5), ...block]; // the index of its one block, then the block
  const fields = (start, fileSize) => [...int(3, 4), ...int(fileSize, 8), ...int(Date.UTC(2026, 0, 1), 8),
    // the area a microdegree inside the tile's edges, which belong to the tiles beside it too
    ...int(micro(south) + 1, 4), ...int(micro(west) + 1, 4), ...int(micro(north) - 1, 4), ...int(micro(east) - 1, 4),
    ...int(256, 2),
    ...str('Mercator'), 0x00, ...int(POI_TAGS.length, 2), ...POI_TAGS.flatMap(str), ...int(WAY_TAGS.length, 2),
    ...WAY_TAGS.flatMap(str), 1, 8, 0, 21, ...int(start, 8), ...int(subFile.length, 8)];
  const headerLength = 20 + 4 + fields(0, 0).length;
  const rest = fields(headerLength, headerLength + subFile.length);
  return Buffer.from([...Buffer.from('mapsforge binary OSM'), ...int(rest.length, 4), ...rest, ...subFile]);
}

function writeTiles(version) {
  const catalogue = JSON.parse(zlib.gunzipSync(fs.readFileSync(path.join(files, 'downloads.example', String(version),
    'mappack-gzip.json.gz'))));
  for (const pack of catalogue.tile_packs.flatMap((p) => p.sub_packs)) {
    for (const set of pack.tile_sets) {
      for (const [x, y] of set.tile_coordinates) {
        const out = path.join(files, 'tiles.example', 'map-packs', String(version), 'tiles', String(set.zoom), String(x),
          y + '.map.gz');
        fs.mkdirSync(path.dirname(out), { recursive: true });
        fs.writeFileSync(out, zlib.gzipSync(mapFile(x, y)));
      }
    }
  }
}

function makeFirmware() {
  for (const [dir, vendor, version, notes] of FIRMWARE_MADE) {
    const base = path.join(files, 'update.vendor.example', dir, dir + '_' + vendor + '.' + version);
    fs.mkdirSync(path.dirname(base), { recursive: true });
    // an image of 4 KiB: a header naming it, then bytes drawn from its name
    const image = Buffer.alloc(4096);
    image.write('FW ' + dir + ' ' + version + '\n');
    crypto.createHash('sha512').update(base).digest().copy(image, 64);
    for (let i = 128; i < image.length; i++) image[i] = (image[i - 64] * 31 + i) & 0xff;
    fs.writeFileSync(base + '.bin', image);
    fs.writeFileSync(base + '.WFFirmware', image);
    fs.writeFileSync(base + '.txt', notes + '\n');
  }
}

function serveFile(req, res, host, p) {
  const file = path.join(files, host, p);
  if (!file.startsWith(path.join(files, host) + path.sep) || !fs.existsSync(file) || !fs.statSync(file).isFile()) {
    return false;
  }
  const data = fs.readFileSync(file);
  if (req.method === 'HEAD') {
    res.writeHead(200, { 'Content-Type': 'application/octet-stream', 'Content-Length': data.length });
    res.end();
  } else {
    sendData(res, 200, data);
  }
  return true;
}

module.exports = {
  hosts: ['update.vendor.example', 'downloads.example', 'tiles.example'],

  async start() {
    makeFirmware();
    writeCatalogue(MAP_PACK_VERSION);
    writeTiles(MAP_PACK_VERSION);
  },

  async handle(req, res) {
    const host = String(req.headers.host).replace(/:\d+$/, '');
    const { path: p, query } = target(req);
    let status = 200;
    if (p === '/_standin/downloads') {
      sendJson(res, 200, { served });
      return;
    }
    if (host === 'update.vendor.example' && p === '/firmware.php') {
      sendJson(res, 200, firmwarePhp(query));
    } else if (host === 'downloads.example' && /^\/boltapp\/version\.json(-[\w.]+)?$/.test(p)) {
      const channel = (/-([\w.]+)$/.exec(p) || [])[1];
      sendJson(res, 200, appVersions(host, channel));
    } else if (host === 'downloads.example' && p === '/map-tile-version.json') {
      sendJson(res, 200, mapPackVersion());
    } else if (!serveFile(req, res, host, p)) {
      status = 404;
      sendJson(res, 404, { error: 'Not found' });
    }
    served.push({ host, method: req.method, path: p, query: Object.fromEntries(query), status });
  },
};
