{
  "comment": "Waits the given delay, then logs the greeting with its context id.",
  "startState": "sleep",
  "input": { "greeting": "Hello, later", "contextId": 0, "delay": "5s" },
  "states": [
    { "name": "sleep", "waiting": true, "autoTransition": { "to": "greet", "wait": "${delay}" } },
    { "name": "greet", "action": { "type": "invokeCode", "className": "ExampleFluxScripts", "methodName": "testInvokerWithDelay", "output": "result" }, "autoTransition": { "to": "end" } },
    { "name": "end", "terminalState": true }
  ]
}
