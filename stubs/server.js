// Stand-in pentru backend-ul aplicaţiei (Adresa.BAZA), care nu se poate avea aici: un server mic,
// doar pe 127.0.0.1, cu cele două apeluri din ApararaRetea.
//  - un cod de licenţă (X-Licenta) e refuzat mereu: traducerea dă 401, starea cod_gresit;
//  - fără cod, fiecare telefon (X-Dispozitiv) are o probă de 3 texte, apoi 429;
//  - traducerea e cuvânt cu cuvânt, dintr-un glosar mic RO / EN / DE; ce nu ştie rămâne la fel.
// Pornire: node stubs/server.js [port]   (implicit 8787), apoi setarea smartbiz.adresa=http://127.0.0.1:PORT
'use strict';
const http = require('http');

const PROBA = 3;
const folosite = new Map();
const LIMBI = ['RO', 'EN', 'DE'];
const GLOSAR = [
  ['salut', 'hello', 'hallo'], ['bună', 'good', 'gut'], ['ziua', 'day', 'tag'], ['dimineața', 'morning', 'morgen'],
  ['mulțumesc', 'thanks', 'danke'], ['da', 'yes', 'ja'], ['nu', 'no', 'nein'], ['și', 'and', 'und'],
  ['eu', 'i', 'ich'], ['tu', 'you', 'du'], ['noi', 'we', 'wir'], ['este', 'is', 'ist'], ['sunt', 'am', 'bin'],
  ['mâine', 'tomorrow', 'morgen'], ['azi', 'today', 'heute'], ['acum', 'now', 'jetzt'], ['aici', 'here', 'hier'],
  ['casa', 'house', 'haus'], ['prieten', 'friend', 'freund'], ['mesajul', 'message', 'nachricht'],
  ['pentru', 'for', 'für'], ['cu', 'with', 'mit'], ['unde', 'where', 'wo'], ['când', 'when', 'wann'],
  ['vin', 'come', 'komme'], ['te', 'you', 'dich'], ['iubesc', 'love', 'liebe'], ['apa', 'water', 'wasser'],
  ['pâine', 'bread', 'brot'], ['bine', 'well', 'gut'], ['mersi', 'thanks', 'danke'], ['pa', 'bye', 'tschüss'],
];

function traduce(text, spre, din) {
  const t = LIMBI.indexOf(spre);
  const s = LIMBI.indexOf(din);
  return text.split(/([\s.,!?;:]+)/).map((w) => {
    const mic = w.toLowerCase();
    const rand = GLOSAR.find((r) => (s >= 0 ? r[s] === mic : r.includes(mic)));
    if (t < 0 || !rand) return w;
    const x = rand[t];
    return w[0] !== mic[0] ? x[0].toUpperCase() + x.slice(1) : x;
  }).join('');
}

function raspunde(res, cod, corp) {
  res.writeHead(cod, { 'Content-Type': 'application/json; charset=utf-8' });
  res.end(JSON.stringify(corp));
}

const server = http.createServer((req, res) => {
  const licenta = req.headers['x-licenta'];
  const telefon = req.headers['x-dispozitiv'] || '';
  const ramase = () => Math.max(0, PROBA - (folosite.get(telefon) || 0));
  if (req.method === 'GET' && req.url === '/api/text/stare') {
    if (licenta) return raspunde(res, 200, { stiu: true, proba: false, activ: false, cod_gresit: true });
    return raspunde(res, 200, { stiu: true, ramas_texte: ramase(), proba: true, activ: true, cod_gresit: false });
  }
  if (req.method !== 'POST' || req.url !== '/api/text/translate') return raspunde(res, 404, { detail: 'Nu există.' });
  let corp = '';
  req.setEncoding('utf8');
  req.on('data', (c) => { corp += c; });
  req.on('end', () => {
    let cerere;
    try { cerere = JSON.parse(corp); } catch (e) { return raspunde(res, 400, { detail: 'Cererea nu e JSON.' }); }
    if (licenta) return raspunde(res, 401, {});
    const text = String(cerere.text || '');
    if (!text.trim()) return raspunde(res, 400, { detail: 'Nu e niciun text de tradus.' });
    if (ramase() === 0) return raspunde(res, 429, {});
    folosite.set(telefon, (folosite.get(telefon) || 0) + 1);
    raspunde(res, 200, { translated: traduce(text, cerere.target, cerere.source), ramas_texte: ramase(), proba: true });
  });
});

const port = Number(process.argv[2] || 8787);
server.listen(port, '127.0.0.1', () => console.log(`stand-in backend pe http://127.0.0.1:${port}`));
