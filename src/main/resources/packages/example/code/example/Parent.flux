{
  "comment": "Starts example.Greeting with its own greeting, then waits for the event 'done'.",
  "startState": "invoke",
  "input": { "greeting": "Hello from the parent" },
  "states": [
    { "name": "invoke", "output": { "contextId": null },
      "action": { "type": "invokeFlux", "namespace": "example.Greeting" }, "autoTransition": { "to": "wait" } },
    { "name": "wait", "waiting": true, "transitions": [ { "event": "done", "to": "end" } ] },
    { "name": "end", "terminalState": true }
  ]
}
