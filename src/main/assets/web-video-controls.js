function (command) {
  var video = document.querySelector('video');
  // A player inside a same-origin frame is reached too; cross-origin frames throw and are skipped.
  for (var f = 0; !video && f < frames.length; f++) try { video = frames[f].document.querySelector('video'); } catch (e) {}
  if (!video) return {ok: false, reason: 'No video on this page yet'};
  var action = command.action, index = command.index, sources = video.querySelectorAll('source'),
    audio = video.audioTracks || [], text = [].filter.call(video.textTracks || [], function (t) { return t.kind == 'subtitles' || t.kind == 'captions'; });
  if (action == 'chromeShow' || action == 'chromeHide') { video.controls = action == 'chromeShow'; return {ok: true}; }
  if (action == 'toggle') {
    if (video.paused) { var playing = video.play(); if (playing && playing.catch) playing.catch(function () {}); } else video.pause();
    return {ok: true, paused: video.paused};
  }
  if (action == 'forward' || action == 'back') {
    var to = Math.max(0, Math.min(video.currentTime + (action == 'forward' ? 10 : -10), video.duration || Infinity));
    video.currentTime = to; return {ok: true, to: to};
  }
  if (action == 'inspect') {
    return {ok: true,
      quality: [].map.call(sources, function (s, i) { return {label: s.getAttribute('label') || s.getAttribute('size') || s.getAttribute('res') || s.src.split('?')[0].split('/').pop(), index: i}; }),
      audio: [].map.call(audio, function (t, i) { return {label: t.label || t.language || 'Audio ' + (i + 1), index: i}; }),
      captions: [{label: 'Off', index: -1}].concat(text.map(function (t, i) { return {label: t.label || t.language || 'Captions ' + (i + 1), index: i}; }))};
  }
  if (action == 'quality') {
    if (!sources[index]) return {ok: false, reason: 'That quality is not available'};
    var at = video.currentTime, paused = video.paused;
    video.src = sources[index].src;
    video.addEventListener('loadedmetadata', function () { video.currentTime = at; if (!paused) video.play(); }, {once: true});
    return {ok: true};
  }
  if (action == 'audio') {
    if (!audio[index]) return {ok: false, reason: 'That audio track is not available'};
    for (var a = 0; a < audio.length; a++) audio[a].enabled = a == index;
    return {ok: true};
  }
  if (action == 'captions') {
    if (index >= text.length) return {ok: false, reason: 'Those captions are not available'};
    text.forEach(function (t, i) { t.mode = i == index ? 'showing' : 'disabled'; });
    return {ok: true};
  }
  return {ok: false, reason: 'Unknown action'};
}
