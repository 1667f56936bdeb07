/* Shared part of the stand-ins for the documentation processors MAP2XHTML, MAP2PDF, MAP2IDD,
   DIT2XHTML, IIDDXHTM, IIDDHTM, IIDDTXT and IIDDFPSL; not itself a processor. Each of them calls
   IDWBXFRM(name, stem, format, arguments) with the arguments it was run with:
     <source> [/OUTDIR:<dir>] [/DRAFT] [/COPYART] [other switches]
   in the source's folder. It reads the source and the files its href attributes name, writes the
   transformed document into /OUTDIR: (else the current folder) and writes, in the current folder,
   the log <base><stem>.log ("Processor :", "Parameters :" and the count lines the Ant tasks read)
   and the bill of materials <base><stem>.bom (the files the source names). A missing referenced
   file is an error, a document without a title a warning, an unreadable source a fatal error. */
parse arg processor, stem, format, args
source = word(args, 1)
outdir = '.'
draft = 0
copyart = 0
do i = 2 to words(args)
  w = word(args, i)
  if translate(left(w, 8)) = '/OUTDIR:' then outdir = substr(w, 9)
  else if translate(w) = '/DRAFT' then draft = 1
  else if translate(w) = '/COPYART' then copyart = 1
end
name = substr(source, lastpos('/', source) + 1)
base = name
if lastpos('.', name) > 0 then base = left(name, lastpos('.', name) - 1)
logfile = base || stem || '.log'
bomfile = base || stem || '.bom'
fatals = 0; errors = 0; warnings = 0; infos = 0
parts = 0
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
    call addpart name, text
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
        call addpart substr(ref, lastpos('/', ref) + 1), readfile(ref)
      end
      else if copyart then do
        call makedir outdir
        call copyfile ref, outdir'/'substr(ref, lastpos('/', ref) + 1)
        call message 'INFO', 'Copied art' ref'.'
      end
    end
    call makedir outdir
    call write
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

/* Keeps the title and the plain text of one document; draft comments only in draft mode. */
addpart: procedure expose parts pfile. ptitle. pbody. draft logfile fatals errors warnings infos
  parse arg file, text
  parse var text . '<title>' title '</title>'
  if title = '' then call message 'WARNING', file 'has no title.'
  do while pos('<draft-comment', text) > 0
    parse var text head '<draft-comment' comment '</draft-comment>' tail
    if draft then text = head 'DRAFT:' substr(comment, pos('>', comment) + 1) tail
    else text = head tail
  end
  if title \= '' then parse var text head '<title>' . '</title>' text
  else head = ''
  body = ''
  do while pos('<', text) > 0
    parse var text chunk '<' . '>' text
    body = body chunk
  end
  parts = parts + 1
  pfile.parts = file
  ptitle.parts = space(title)
  pbody.parts = space(body text)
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

/* Writes the document in the processor's format. */
write:
  select
    when format = 'html' | format = 'htm' then
      do p = 1 to parts
        parse value pfile.p with pbase '.' .
        f = outdir'/'pbase'.'format
        call stream f, 'c', 'open write replace'
        call lineout f, '<html><head><title>'ptitle.p'</title></head>'
        call lineout f, '<body><h1>'ptitle.p'</h1><p>'pbody.p'</p></body></html>'
        call stream f, 'c', 'close'
      end
    when format = 'txt' then do
      f = outdir'/'base'.txt'
      call stream f, 'c', 'open write replace'
      do p = 1 to parts
        call lineout f, ptitle.p
        call lineout f, copies('=', length(ptitle.p))
        call lineout f, pbody.p
        call lineout f, ''
      end
      call stream f, 'c', 'close'
    end
    when format = 'idd' then do
      f = outdir'/'base'.idd'
      call stream f, 'c', 'open write replace'
      call lineout f, '<book>'
      do p = 1 to parts
        call lineout f, '<chapter file="'pfile.p'"><title>'ptitle.p'</title><p>'pbody.p'</p></chapter>'
      end
      call lineout f, '</book>'
      call stream f, 'c', 'close'
    end
    when format = 'ps' then do
      f = outdir'/'base'.ps'
      call stream f, 'c', 'open write replace'
      call lineout f, '%!PS-Adobe-3.0'
      call lineout f, '/Helvetica findfont 12 scalefont setfont'
      y = 740
      do p = 1 to parts
        call lineout f, '72' y 'moveto ('pdfstring(ptitle.p)') show'
        y = y - 16
        call lineout f, '72' y 'moveto ('pdfstring(strip(left(pbody.p, 90), 'T'))') show'
        y = y - 24
      end
      call lineout f, 'showpage'
      call stream f, 'c', 'close'
    end
    when format = 'pdf' then do
      nl = '0a'x
      content = 'BT /F1 12 Tf 72 740 Td 16 TL'
      do p = 1 to parts
        content = content '('pdfstring(ptitle.p)') Tj T* ('pdfstring(strip(left(pbody.p, 90), 'T'))') Tj T* T*'
      end
      content = content 'ET'
      obj.1 = '<< /Type /Catalog /Pages 2 0 R >>'
      obj.2 = '<< /Type /Pages /Kids [3 0 R] /Count 1 >>'
      obj.3 = '<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R',
              '/Resources << /Font << /F1 5 0 R >> >> >>'
      obj.4 = '<< /Length' length(content) '>>'nl'stream'nl || content || nl'endstream'
      obj.5 = '<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>'
      pdf = '%PDF-1.4'nl
      do o = 1 to 5
        offset.o = length(pdf)
        pdf = pdf || o '0 obj'nl || obj.o || nl'endobj'nl
      end
      xref = length(pdf)
      pdf = pdf'xref'nl'0 6'nl'0000000000 65535 f 'nl
      do o = 1 to 5
        pdf = pdf || right(offset.o, 10, '0') '00000 n 'nl
      end
      pdf = pdf'trailer'nl'<< /Size 6 /Root 1 0 R >>'nl'startxref'nl || xref || nl'%%EOF'nl
      f = outdir'/'base'.pdf'
      call stream f, 'c', 'open write replace'
      call charout f, pdf
      call stream f, 'c', 'close'
    end
  end
  do p = 1 to parts
    call message 'INFO', 'Wrote' pfile.p 'as' format'.'
  end
  return

pdfstring: procedure
  parse arg s
  out = ''
  do i = 1 to length(s)
    c = substr(s, i, 1)
    if c = '(' | c = ')' | c = '\' then out = out'\'
    out = out || c
  end
  return out
