// The game script: the engine runs it on its own thread, then calls startRun (or startEngine for
// the CG build). Plainest form: a canvas, one text and one log line.
function showStart(width, height) {
    var canvas = SAL_setCanvas(0, 0, width, height);
    var text = SALText("Lanvilia", 0, false, true);
    SAL_addElement(canvas, text);
    SAL_setPosition(text, 20, 20);
    SAL_log("started " + width + "x" + height);
}

function startRun(width, height) {
    showStart(width, height);
}

function startEngine(args) {
    showStart(args.canvasWidth, args.canvasHeight);
}
