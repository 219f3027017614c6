{ "startState": "a", "states": [ { "name": "a" }, { "name": "end", "terminalState": true } ] }
