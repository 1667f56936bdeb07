/* Shared part of the stand-ins for the documentation processors MAP2XHTML, MAP2PDF, MAP2IDD,
   DIT2XHTML, IIDDXHTM, IIDDHTM, IIDDTXT and IIDDFPSL; not itself a processor. Each of them calls
   IDWBXFRM(name, stem, format, arguments) with the arguments it was run with:
     <source> [/OUTDIR:<dir>] [/COPYART] [other switches]
   in the source's folder. It reads the source and the files its href attributes name, writes the
   source's text into one file <base>.<format> in /OUTDIR: (else the current folder) and writes, in
   the current folder, the log <base><stem>.log ("Processor :", "Parameters :" and the count lines
   the Ant tasks read) and the bill of materials <base><stem>.bom (the files the source names). A
   missing referenced file is an error, a document without a title a warning, an unreadable source
   a fatal error. */
parse arg processor, stem, format, args
source = word(args, 1)
outdir = '.'
copyart = 0
do i = 2 to words(args)
  w = word(args, i)
  if translate(left(w, 8)) = '/OUTDIR:' then outdir = substr(w, 9)
  else if translate(w) = '/COPYART' then copyart = 1
end
name = substr(source, lastpos('/', source) + 1)
base = name
if lastpos('.', name) > 0 then base = left(name, lastpos('.', name) - 1)
logfile = base || stem || '.log'
bomfile = base || stem || '.bom'
fatals = 0; errors = 0; warnings = 0; infos = 0
used. = 0
used.0 = 0
call stream logfile, 'c', 'open write replace'
call lineout logfile, 'Processor :' translate(processor, 'abcdefghijklmnopqrstuvwxyz', 'ABCDEFGHIJKLMNOPQRSTUVWXYZ')
call lineout logfile, 'Parameters :' space(args)
call lineout logfile, 'Started :' date('S') time()
say processor 'processing' source
if source = '' | stream(source, 'c', 'query exists') = '' then
  call message 'FATAL', 'Source' source 'cannot be read.'
else do
  text = readfile(source)
  if pos('<', text) = 0 then
    call message 'FATAL', source 'is not a marked-up document.'
  else do
    call checktitle name, text
    rest = text
    do while pos('href="', rest) > 0
      parse var rest . 'href="' ref '"' rest
      if pos('#', ref) > 0 then ref = left(ref, pos('#', ref) - 1)
      if ref = '' | pos(':', ref) > 0 | used.ref then iterate
      used.ref = 1
      /* missing files are listed too, so that the next build runs again until they are there */
      used.0 = used.0 + 1
      n = used.0
      used.n = ref
      if stream(ref, 'c', 'query exists') = '' then do
        call message 'ERROR', ref', referenced by' name', was not found.'
        iterate
      end
      ext = translate(substr(ref, lastpos('.', ref) + 1))
      if wordpos(ext, 'DITA DITAMAP XML IDD HTM HTML') > 0 then do
        call message 'INFO', 'Processing' ref'.'
        call checktitle substr(ref, lastpos('/', ref) + 1), readfile(ref)
      end
      else if copyart then do
        call makedir outdir
        call copyfile ref, outdir'/'substr(ref, lastpos('/', ref) + 1)
        call message 'INFO', 'Copied art' ref'.'
      end
    end
    call makedir outdir
    call copyfile source, outdir'/'base'.'format
    call message 'INFO', 'Wrote' name 'as' base'.'format'.'
    call stream bomfile, 'c', 'open write replace'
    do n = 1 to used.0
      call lineout bomfile, used.n
    end
    call stream bomfile, 'c', 'close'
  end
end
call lineout logfile, 'Fatal errors:' fatals
call lineout logfile, 'Errors:' errors
call lineout logfile, 'Warnings:' warnings
call lineout logfile, 'Information messages:' infos
call stream logfile, 'c', 'close'
say processor 'done:' fatals 'fatal errors,' errors 'errors,' warnings 'warnings.'
/* the log, not the return code, tells how the run went */
return 0

message: procedure expose logfile fatals errors warnings infos
  parse arg kind, text
  select
    when kind = 'FATAL' then fatals = fatals + 1
    when kind = 'ERROR' then errors = errors + 1
    when kind = 'WARNING' then warnings = warnings + 1
    otherwise infos = infos + 1
  end
  call lineout logfile, kind':' text
  return

readfile: procedure
  parse arg file
  text = charin(file, 1, chars(file))
  call stream file, 'c', 'close'
  return translate(text, '  ', '0d0a'x)

/* A document without a title gets a warning. */
checktitle: procedure expose logfile fatals errors warnings infos
  parse arg file, text
  parse var text . '<title>' title '</title>'
  if title = '' then call message 'WARNING', file 'has no title.'
  return

makedir: procedure
  parse arg dir
  address system 'mkdir -p "'dir'"'
  return

copyfile: procedure
  parse arg from, to
  call stream to, 'c', 'open write replace'
  call charout to, charin(from, 1, chars(from))
  call stream from, 'c', 'close'
  call stream to, 'c', 'close'
  return
