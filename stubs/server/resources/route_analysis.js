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
 * A turn of 135 degrees or more is a difficult maneuver. Each one that the driver neither avoided
 * nor ignored is a violation; the route is allowed when there are none.
 */
var SHARP_TURN_DEGREES = 135;
var BOX = 0.0005;

function analyzeRoute(routeJson) {
    var route = JSON.parse(routeJson);
    var avoided = route.avoided || [];
    var ignored = route.ignored || [];
    var dangerous = [];
    var violations = [];
    var legs = route.legs || [];
    for (var l = 0; l < legs.length; l++) {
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
                violations.push(description);
            }
        }
    }
    return JSON.stringify({
        allowed: violations.length === 0,
        violations: violations,
        warningMessage: dangerous.length > 0 ? dangerous.length + " difficult maneuver(s) on this route" : null,
        ttsMessage: violations.length > 0 ? "Caution: " + violations[0] : null,
        dangerousManeuvers: dangerous
    });
}
