/*
 * The page call bridge that VoiceCalls evaluates in the site's pages after every page finish. It
 * keeps the audio tracks that getUserMedia hands the page and the RTCPeerConnections the page
 * opens, so the app can read the call's state, suspend and resume the microphone, and end the call.
 */
(function () {
    // injected again on every finish: the first copy keeps its tracks and connections
    if (window.NaydiTutCalls) return;
    var tracks = [];
    var connections = [];
    var media = navigator.mediaDevices;
    if (media && media.getUserMedia) {
        var getUserMedia = media.getUserMedia.bind(media);
        media.getUserMedia = function (constraints) {
            return getUserMedia(constraints).then(function (stream) {
                stream.getAudioTracks().forEach(function (track) { tracks.push(track); });
                return stream;
            });
        };
    }
    var Connection = window.RTCPeerConnection;
    if (Connection) {
        window.RTCPeerConnection = function (configuration) {
            var connection = new Connection(configuration);
            connections.push(connection);
            return connection;
        };
        window.RTCPeerConnection.prototype = Connection.prototype;
        // static members such as generateCertificate stay reachable through the wrapper
        Object.setPrototypeOf(window.RTCPeerConnection, Connection);
    }

    function live(track) { return track.readyState === 'live'; }

    window.NaydiTutCalls = {
        snapshot: function () {
            return {
                active: tracks.some(live) || connections.some(function (c) { return c.signalingState !== 'closed'; }),
                capturing: tracks.some(function (track) { return live(track) && track.enabled; })
            };
        },
        stop: function (reason) {
            tracks.forEach(function (track) { track.stop(); });
            connections.forEach(function (connection) { connection.close(); });
            window.dispatchEvent(new CustomEvent('voice-call-stop', {detail: {reason: reason}}));
        },
        suspend: function () { tracks.forEach(function (track) { track.enabled = false; }); },
        resume: function () { tracks.forEach(function (track) { track.enabled = true; }); }
    };
})();
