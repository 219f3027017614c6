{
  "comment": "Prints its input, then waits for the event 'one' or 'two' with a text.",
  "startState": "dump",
  "input": { "input": {} },
  "states": [
    { "name": "dump", "action": { "type": "invokeCode", "className": "ExampleFluxScripts", "methodName": "dumpInput", "output": "result" }, "autoTransition": { "to": "waitForEvent" } },
    { "name": "waitForEvent", "waiting": true, "input": { "text": null },
      "transitions": [
        { "event": "one", "to": "printOne", "lines": [ { "type": "mapline", "from": "text", "to": "upperCaseOutput" } ] },
        { "event": "two", "to": "printTwo", "lines": [ { "type": "mapline", "from": "text", "to": "lowerCaseOutput" } ] }
      ] },
    { "name": "printOne", "input": { "upperCaseOutput": null }, "action": { "type": "invokeCode", "className": "ExampleFluxScripts", "methodName": "printOutputOne", "output": "result" }, "autoTransition": { "to": "end" } },
    { "name": "printTwo", "input": { "lowerCaseOutput": null }, "action": { "type": "invokeCode", "className": "ExampleFluxScripts", "methodName": "printOutputTwo", "output": "result" }, "autoTransition": { "to": "end" } },
    { "name": "end", "terminalState": true }
  ]
}
