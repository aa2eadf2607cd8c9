// The lesson page: a Blockly workspace whose toolbox holds the lesson's stencils. Programs run by
// sending each block's command to the app through the bridge (messaging/* handlers) or, for
// commands starting with "dev", as requests to the page's web server (BlocklyWebViewFragment).
//
// "updateStencils:a.json,b.json" loads those files beside this page. Each stencil is one toolbox
// category: {"name", "colour", "custom" (e.g. "VARIABLE"), "commands": [sent to the app once],
// "blocks": [...]}. A block entry is a block type, a toolbox entry ({"type", "inputs"}), or a
// Blockly JSON block definition with "command" (e.g. "robot-move,forward,{STEPS}": {NAME} is the
// value of that field or input; a block with an output gets the answer), "event" (a hat whose
// blocks run when that event arrives), "search" (its block search type, e.g.
// "blockTypeButton") and "media" (a media type, e.g. "image": the app fetches the media named by
// the block's field "URL" and shows it in the block's image field; a click opens the app's media
// browser for the block). A dropdown whose "options" is a name lists the keys of the data the app
// last sent under that name (e.g. "motionDataChanged").
(function () {
  var bridge = window.WebViewJavascriptBridge;
  var js = javascript.javascriptGenerator;
  var Order = javascript.Order;
  var AsyncFunction = Object.getPrototypeOf(async function () {}).constructor;
  var STOP = {};
  var epoch = 0;              // raised by a stop; runs of an older epoch end
  var state = {};             // data the app sent, by command name
  var eventBlocks = {};       // hat block type -> event name
  var searchTypes = {};       // block type -> block search type
  var mediaTypes = {};        // block type -> media type
  var searched = {};          // block id -> block search type, for blocks the app was told of
  var found = [], foundIndex = 0;

  var workspace = Blockly.inject('blocklyDiv', {
    toolbox: {kind: 'categoryToolbox', contents: []},
    media: 'blockly/media/',
    trashcan: true,
    zoom: {controls: true}
  });

  function send(command) {
    bridge.send(command);
  }

  function sendSearch(json) {
    send('search-JSON,' + JSON.stringify(json));
  }

  function toValue(answer) {
    return (answer !== '' && answer !== null && !isNaN(answer)) ? Number(answer) : answer;
  }

  function request(path) {
    return fetch(path).then(function (response) { return response.text(); });
  }

  // Files of the scratch folder, named from it or by their full path on the device.
  function scratchFile(path) {
    return path.split('/mScratch/').pop();
  }

  // The runtime of one run: every command ends the run once a stop came after its start.
  function makeApp() {
    var runEpoch = epoch;
    function check() {
      if (runEpoch !== epoch) throw STOP;
    }
    var app = {
      command: async function (template, args) {
        check();
        var isDev = template.indexOf('dev') === 0;
        var text = template.replace(/\{(\w+)\}/g, function (m, name) {
          return isDev ? encodeURIComponent(args[name]) : args[name];
        });
        var answer = isDev ? await request(text) : await new Promise(function (resolve) { bridge.send(text, resolve); });
        check();
        return toValue(answer);
      },
      tick: async function () {
        check();
        await new Promise(function (resolve) { setTimeout(resolve, 0); });
        check();
      },
      // The app stores variables as "type_value"; an unset one reads "0".
      getVariable: async function (name) {
        var stored = await app.command('devGetVariable/{N}', {N: name});
        stored = String(stored);
        var i = stored.indexOf('_');
        if (i < 0) return toValue(stored);
        return stored.substring(0, i) === 'number' ? Number(stored.substring(i + 1)) : stored.substring(i + 1);
      },
      setVariable: function (name, value) {
        return app.command('devSetVariable/{N}/{T}/{V}', {N: name, T: typeof value === 'number' ? 'number' : 'text', V: value});
      },
      changeVariable: function (name, delta) {
        return app.command('devUpdateVariable/{N}/number/{V}', {N: name, V: delta});
      }
    };
    return app;
  }

  // Generators: stencil blocks, the app's variables and dialogs, procedures that can wait.
  function blockCode(def) {
    return function (block) {
      var args = [];
      (def.command.match(/\{\w+\}/g) || []).forEach(function (m) {
        var name = m.slice(1, -1);
        var code = block.getInput(name) ? (js.valueToCode(block, name, Order.NONE) || "''") : JSON.stringify(block.getFieldValue(name));
        args.push(name + ': ' + code);
      });
      var call = 'await app.command(' + JSON.stringify(def.command) + ', {' + args.join(', ') + '})';
      return def.output !== undefined ? ['(' + call + ')', Order.ATOMIC] : call + ';\n';
    };
  }

  function variableName(block) {
    return JSON.stringify(block.getField('VAR').getText());
  }

  js.forBlock['variables_get'] = function (block) {
    return ['(await app.getVariable(' + variableName(block) + '))', Order.ATOMIC];
  };
  js.forBlock['variables_set'] = function (block) {
    return 'await app.setVariable(' + variableName(block) + ', ' + (js.valueToCode(block, 'VALUE', Order.NONE) || '0') + ');\n';
  };
  js.forBlock['math_change'] = function (block) {
    return 'await app.changeVariable(' + variableName(block) + ', ' + (js.valueToCode(block, 'DELTA', Order.NONE) || '0') + ');\n';
  };
  js.forBlock['text_print'] = function (block) {
    return "await app.command('devAlert/{T}', {T: " + (js.valueToCode(block, 'TEXT', Order.NONE) || "''") + '});\n';
  };
  js.forBlock['text_prompt_ext'] = function (block) {
    var call = "(await app.command('devPrompt/{T}', {T: " + (js.valueToCode(block, 'TEXT', Order.NONE) || "''") + '}))';
    return [block.getFieldValue('TYPE') === 'NUMBER' ? 'Number' + call : 'String' + call, Order.FUNCTION_CALL];
  };
  ['procedures_defreturn', 'procedures_defnoreturn'].forEach(function (type) {
    var generate = js.forBlock[type];
    js.forBlock[type] = function (block, generator) {
      var result = generate.call(this, block, generator);
      var key = '%' + generator.getProcedureName(block.getFieldValue('NAME'));
      generator.definitions_[key] = generator.definitions_[key].replace(/^function /, 'async function ');
      return result;
    };
  });
  ['procedures_callreturn', 'procedures_callnoreturn'].forEach(function (type) {
    var generate = js.forBlock[type];
    js.forBlock[type] = function (block, generator) {
      var code = generate.call(this, block, generator);
      return Array.isArray(code) ? ['(await ' + code[0] + ')', Order.ATOMIC] : 'await ' + code;
    };
  });
  js.INFINITE_LOOP_TRAP = 'await app.tick();\n';

  // A block without a command runs the blocks in its statement inputs.
  function statements(block) {
    return block.inputList.map(function (input) {
      return input.connection && input.connection.type === Blockly.ConnectionType.NEXT_STATEMENT ? js.statementToCode(block, input.name) : '';
    }).join('');
  }

  function defineBlock(item) {
    if (typeof item === 'string') return {kind: 'block', type: item};
    if (item.message0 === undefined) return Object.assign({kind: 'block'}, item);
    Object.keys(item).forEach(function (key) {
      if (!/^args\d+$/.test(key)) return;
      item[key].forEach(function (arg) {
        if (typeof arg.options !== 'string') return;
        var source = arg.options;
        arg.options = function () {
          var options = Object.keys(state[source] || {}).map(function (k) { return [k, k]; });
          return options.length ? options : [['-', '']];
        };
      });
    });
    Blockly.common.defineBlocksWithJsonArray([item]);
    if (item.event !== undefined) eventBlocks[item.type] = item.event;
    if (item.search !== undefined) searchTypes[item.type] = item.search;
    if (item.media !== undefined) mediaTypes[item.type] = item.media;
    js.forBlock[item.type] = item.command !== undefined ? blockCode(item) : statements;
    return {kind: 'block', type: item.type};
  }

  function applyStencils(text) {
    var names = text.split(',').map(function (name) { return name.trim(); }).filter(Boolean);
    return Promise.all(names.map(function (name) {
      return fetch(scratchFile(name)).then(function (response) { return response.json(); });
    })).then(function (stencils) {
      var categories = stencils.map(function (stencil) {
        (stencil.commands || []).forEach(send);
        var category = {kind: 'category', name: stencil.name, contents: (stencil.blocks || []).map(defineBlock)};
        ['colour', 'custom'].forEach(function (key) {
          if (stencil[key] !== undefined) category[key] = stencil[key];
        });
        return category;
      });
      workspace.updateToolbox({kind: 'categoryToolbox', contents: categories});
    }).catch(function (e) {
      send('debug-print,' + e);
    });
  }

  // Running: the Run button runs every stack but event hats, one after another; an event runs
  // the stacks under its hats.
  function compile(blocks) {
    js.init(workspace);
    workspace.getTopBlocks(true).forEach(function (block) {
      if (block.type.indexOf('procedures_def') === 0) js.blockToCode(block);
    });
    var code = blocks.map(function (block) {
      var blockCode = js.blockToCode(block);
      return typeof blockCode === 'string' ? blockCode : '';
    }).join('');
    return js.finish(code);
  }

  function run(name, blocks) {
    if (!blocks.length) return;
    var program = new AsyncFunction('app', compile(blocks));
    send('event-start,' + name);
    program(makeApp()).catch(function (e) {
      if (e !== STOP) send('debug-print,' + e);
    }).then(function () {
      send('event-finish,' + name);
    });
  }

  function runProgram() {
    run('program', workspace.getTopBlocks(true).filter(function (block) {
      return !(block.type in eventBlocks) && block.type.indexOf('procedures_def') !== 0;
    }));
  }

  function fireEvent(name) {
    run(name, workspace.getTopBlocks(true).filter(function (block) {
      return eventBlocks[block.type] === name;
    }));
  }

  function stop() {
    epoch++;
  }

  // Block search: the app is told of function and stencil blocks it can search for, and of
  // variables; "find" selects the matching blocks one by one.
  function searchType(block) {
    return block.type.indexOf('procedures_def') === 0 ? 'blockTypeFunction' : searchTypes[block.type];
  }

  // A block is searched for by the value of its first named field.
  function firstField(block) {
    for (var i = 0; i < block.inputList.length; i++) {
      var fields = block.inputList[i].fieldRow;
      for (var j = 0; j < fields.length; j++) {
        if (fields[j].name) return fields[j];
      }
    }
    return null;
  }

  function firstFieldValue(block) {
    var field = firstField(block);
    return field ? String(field.getValue()) : '';
  }

  function matches(block, type, name) {
    if (type === 'blockTypeVariable') {
      return block.getVarModels().some(function (variable) { return variable.name === name; });
    }
    if (type === 'blockTypeFunction') {
      return block.type.indexOf('procedures_') === 0 && block.getFieldValue('NAME') === name;
    }
    return searchTypes[block.type] === type && firstFieldValue(block) === name;
  }

  function showFound(step) {
    if (!found.length) return;
    foundIndex = (foundIndex + step + found.length) % found.length;
    var block = found[foundIndex];
    Blockly.common.setSelected(block);
    workspace.centerOnBlock(block.id);
  }

  function find(type, name) {
    found = workspace.getAllBlocks(true).filter(function (block) { return matches(block, type, name); });
    foundIndex = 0;
    sendSearch({cmd: 'searchCount', count: String(found.length)});
    showFound(0);
  }

  // Media blocks: the app fetches their media and answers with imagePickerUpdate.
  function sendMedia(json) {
    send('MediaBrowser-JSON,' + JSON.stringify(json));
  }

  function showMedia(data) {
    var block = workspace.getBlockById(data.id);
    if (!block) return;
    block.setFieldValue(data.url, 'URL');
    block.inputList.forEach(function (input) {
      input.fieldRow.forEach(function (field) {
        if (field instanceof Blockly.FieldImage) field.setValue(data.preview);
      });
    });
  }

  workspace.addChangeListener(function (e) {
    if (e.type === Blockly.Events.BLOCK_CREATE) {
      e.ids.forEach(function (id) {
        var block = workspace.getBlockById(id);
        if (block && block.type in mediaTypes) {
          sendMedia({cmd: 'blockCreated', id: id, url: block.getFieldValue('URL'), type: mediaTypes[block.type]});
        }
        var type = block && searchType(block);
        if (!type) return;
        searched[id] = type;
        sendSearch({cmd: 'blockCreated', blockId: id, type: type, value: firstFieldValue(block)});
      });
    } else if (e.type === Blockly.Events.BLOCK_DELETE) {
      e.ids.forEach(function (id) {
        if (!(id in searched)) return;
        delete searched[id];
        sendSearch({cmd: 'blockDeleted', blockId: id});
      });
    } else if (e.type === Blockly.Events.BLOCK_CHANGE && e.element === 'field' && e.blockId in searched &&
        e.name === firstField(workspace.getBlockById(e.blockId)).name) {
      sendSearch({cmd: 'blockChanged', blockId: e.blockId, oldValue: String(e.oldValue), newValue: String(e.newValue)});
    } else if (e.type === Blockly.Events.CLICK && e.blockId && workspace.getBlockById(e.blockId).type in mediaTypes) {
      sendMedia({cmd: 'blockClicked', id: e.blockId});
    } else if (e.type === Blockly.Events.VAR_CREATE) {
      sendSearch({cmd: 'variableCreated', name: e.varName});
    } else if (e.type === Blockly.Events.VAR_RENAME) {
      sendSearch({cmd: 'variableRenamed', oldName: e.oldName, newName: e.newName});
    }
  });

  // Programs: "import:<file>" loads a saved program beside this page, "export:" answers with the
  // workspace as Blockly XML. A saved program may wrap the <xml> element in other data.
  function importProgram(path) {
    return request(scratchFile(path)).then(function (text) {
      var doc = new DOMParser().parseFromString(text, 'text/xml');
      var xml = doc.documentElement.nodeName === 'xml' ? doc.documentElement : doc.getElementsByTagName('xml')[0];
      workspace.clear();
      if (xml) Blockly.Xml.domToWorkspace(xml, workspace);
    });
  }

  function exportProgram() {
    return Blockly.Xml.domToText(Blockly.Xml.workspaceToDom(workspace));
  }

  // Messages from the app: "name:argument" texts and JSON objects with "cmd".
  bridge.init(function (data, respond) {
    if (data.charAt(0) === '{') {
      var json = JSON.parse(data);
      if (json.cmd === 'find') find(json.blockType, json.blockMoreInfo);
      else if (json.cmd === 'findNext') showFound(1);
      else if (json.cmd === 'findPrev') showFound(-1);
      else if (json.cmd === 'buttonEvent') fireEvent(json.data);
      else if (json.cmd === 'callbackFunc') fireEvent(json.data.name);
      else if (json.cmd === 'imagePickerUpdate') showMedia(json.data);
      else {
        state[json.cmd] = json.data !== undefined ? json.data : json.images;
        fireEvent(json.cmd);
      }
      return;
    }
    var colon = data.indexOf(':');
    var name = data.substring(0, colon), argument = data.substring(colon + 1);
    if (name === 'import') importProgram(argument);
    else if (name === 'export') respond(exportProgram());
    else if (name === 'updateStencils') applyStencils(argument);
    else if (name === 'stopscript') stop();
    else fireEvent(argument ? name + ':' + argument : name);
  });

  document.getElementById('runButton').onclick = runProgram;
  document.getElementById('stopButton').onclick = stop;
})();
