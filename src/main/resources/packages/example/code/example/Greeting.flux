{
  "comment": "Logs the greeting and ends; the event 'greet' starts it too.",
  "startState": "greet",
  "input": { "greeting": "Hello" },
  "triggers": [ "greet" ],
  "states": [
    { "name": "greet", "action": { "type": "invokeCode", "className": "ExampleFluxScripts", "methodName": "testInvoker", "output": "result" }, "autoTransition": { "to": "end" } },
    { "name": "end", "terminalState": true }
  ]
}
