/*
 * Stand-in route-analysis script, served by the stand-in server (LoadsRoutes) at the URL that
 * loads name in routeAnalysisJavascriptUrl. Plain ES5, no host objects.
 *
 * analyzeRoute(routeJson) takes a JSON string and answers a JSON string.
 * In:  {"legs": [{"maneuvers": [{"id": "...", "angle": degrees turned (signed, 0 = straight on),
 *                                "latitude": n, "longitude": n, "road": "..."}]}],
 *       "avoided": ["maneuver id", ...], "ignored": ["maneuver id", ...]}
 * Out: {"allowed": bool, "violations": ["..."], "warningMessage": "..."|null, "ttsMessage": "..."|null,
 *       "dangerousManeuvers": [{"id", "code", "description", "streetViewUrl",
 *                               "bannedPolygons": [{"points": [{"latitude", "longitude"}, ...]}]}]}
 * A turn of 135 degrees or more is a difficult maneuver: it warns (warningMessage, and ttsMessage
 * while the driver neither avoided nor ignored it). A banned area is a hard rule: a route that enters
 * one is a violation, and the route is allowed when there are none.
 */
var SHARP_TURN_DEGREES = 135;
var BOX = 0.0005;
/* The banned areas of the seed's "navigation" section ({"name", "points": [{"latitude", "longitude"}]}),
   filled in by the server that serves this script. */
var BANNED_AREAS = /*BANNED_AREAS*/[];

function inside(lat, lng, points) {
    var c = false;
    for (var i = 0, j = points.length - 1; i < points.length; j = i++) {
        var a = points[i], b = points[j];
        if ((a.latitude > lat) !== (b.latitude > lat)
                && lng < (b.longitude - a.longitude) * (lat - a.latitude) / (b.latitude - a.latitude) + a.longitude) {
            c = !c;
        }
    }
    return c;
}

/* Whether the line through the points enters the area (checked at 20 places along each piece). */
function enters(points, area) {
    for (var p = 0; p < points.length; p++) {
        var from = points[p], to = points[p + 1] || from;
        for (var k = 0; k < 20; k++) {
            if (inside(from.latitude + (to.latitude - from.latitude) * k / 20,
                    from.longitude + (to.longitude - from.longitude) * k / 20, area.points)) {
                return true;
            }
        }
    }
    return false;
}

function analyzeRoute(routeJson) {
    var route = JSON.parse(routeJson);
    var avoided = route.avoided || [];
    var ignored = route.ignored || [];
    var dangerous = [];
    var violations = [];
    var cautions = [];
    var legs = route.legs || [];
    for (var l = 0; l < legs.length; l++) {
        for (var b = 0; b < BANNED_AREAS.length; b++) {
            if (enters(legs[l].points || [], BANNED_AREAS[b]) && violations.indexOf("Route enters " + BANNED_AREAS[b].name) < 0) {
                violations.push("Route enters " + BANNED_AREAS[b].name);
            }
        }
        var maneuvers = legs[l].maneuvers || [];
        for (var m = 0; m < maneuvers.length; m++) {
            var mv = maneuvers[m];
            if (Math.abs(mv.angle || 0) < SHARP_TURN_DEGREES) {
                continue;
            }
            var description = "Sharp turn" + (mv.road ? " onto " + mv.road : "");
            dangerous.push({
                id: mv.id,
                code: "SHARP_TURN",
                description: description,
                streetViewUrl: "https://maps.example/streetview?lat=" + mv.latitude + "&lng=" + mv.longitude,
                bannedPolygons: [{points: [
                    {latitude: mv.latitude - BOX, longitude: mv.longitude - BOX},
                    {latitude: mv.latitude - BOX, longitude: mv.longitude + BOX},
                    {latitude: mv.latitude + BOX, longitude: mv.longitude + BOX},
                    {latitude: mv.latitude + BOX, longitude: mv.longitude - BOX}
                ]}]
            });
            if (avoided.indexOf(mv.id) < 0 && ignored.indexOf(mv.id) < 0) {
                cautions.push(description);
            }
        }
    }
    return JSON.stringify({
        allowed: violations.length === 0,
        violations: violations,
        warningMessage: dangerous.length > 0 ? dangerous.length + " difficult maneuver(s) on this route" : null,
        ttsMessage: cautions.length > 0 ? "Caution: " + cautions[0] : null,
        dangerousManeuvers: dangerous
    });
}
