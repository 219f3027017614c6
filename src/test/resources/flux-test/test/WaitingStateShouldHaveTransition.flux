{ "startState": "a", "states": [ { "name": "a", "waiting": true }, { "name": "end", "terminalState": true } ] }
