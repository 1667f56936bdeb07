/* Stand-in for IDPKGMGR, the documentation package manager, run as
     rexx IDPKGMGR <master file> /README:<readme> [switches] /nogui
   in the master file's folder. It packs the master file and the files its href attributes name
   into a tar archive in the current folder, named as the readme says (package_file_name, else the
   generated name of generated_name_index + .pkg), and writes the log <package base>pkg.log whose
   start line and count lines the idpkgmgr Ant task reads. A missing file is an error, an empty one
   a warning, an unreadable master or readme a severe error. */
parse arg args
source = word(args, 1)
readme = ''
do i = 2 to words(args)
  if translate(left(word(args, i), 8)) = '/README:' then readme = substr(word(args, i), 9)
end
severe = 0; errors = 0; warnings = 0; infos = 0
package = ''
if readme \= '' & stream(readme, 'c', 'query exists') \= '' then do
  doc = charin(readme, 1, chars(readme))
  call stream readme, 'c', 'close'
  package = tagvalue('package_file_name')
  if package = '' then do
    method = translate(tagvalue('generated_name_index'))
    select
      when method = 'CHARGE TO ID' then package = tagvalue('chargetoid')
      when method = 'USER-DEFINED' then package = tagvalue('generated_name_other')
      when method = 'FORM NUMBER' then package = tagvalue('form_number')
      when method = 'SHIP NAME' then package = tagvalue('shipment_name')
      otherwise nop
    end
    if package \= '' then package = package'.pkg'
  end
end
if package = '' then logfile = 'IDPKGMGRpkg.log'
else if lastpos('.', package) = 0 then logfile = package'pkg.log'
else logfile = left(package, lastpos('.', package) - 1)'pkg.log'
call stream logfile, 'c', 'open write replace'
call lineout logfile, 'Start of IDWB Packaging Log' date('S') time()
call lineout logfile, 'Master file :' source
call lineout logfile, 'Readme :' readme
say 'IDPKGMGR packaging' source
if package = '' then call message 'SEVERE', 'No package name in readme' readme'.'
else if source = '' | stream(source, 'c', 'query exists') = '' then call message 'SEVERE', 'Master file' source 'cannot be read.'
else do
  call lineout logfile, 'Package :' package
  name = substr(source, lastpos('/', source) + 1)
  files = '"'name'"'
  call message 'INFO', 'Added' name'.'
  text = charin(name, 1, chars(name))
  call stream name, 'c', 'close'
  seen. = 0
  do while pos('href="', text) > 0
    parse var text . 'href="' ref '"' text
    if pos('#', ref) > 0 then ref = left(ref, pos('#', ref) - 1)
    if ref = '' | pos(':', ref) > 0 | seen.ref then iterate
    seen.ref = 1
    if stream(ref, 'c', 'query exists') = '' then do
      call message 'ERROR', ref', referenced by' name', was not found.'
      iterate
    end
    if stream(ref, 'c', 'query size') = 0 then call message 'WARNING', ref 'is empty.'
    files = files '"'ref'"'
    call message 'INFO', 'Added' ref'.'
  end
  address system 'tar -cf "'package'"' files
  if rc \= 0 then call message 'SEVERE', 'Package' package 'could not be written.'
end
call lineout logfile, 'Results'
call lineout logfile, '  Severe errors:' severe
call lineout logfile, '  Errors:' errors
call lineout logfile, '  Warnings:' warnings
call lineout logfile, '  Information messages:' infos
call lineout logfile, 'End of IDWB Packaging Log'
call stream logfile, 'c', 'close'
say 'IDPKGMGR done:' severe 'severe errors,' errors 'errors,' warnings 'warnings.'
/* the log, not the return code, tells how the run went */
exit 0

message:
  parse arg kind, msg
  select
    when kind = 'SEVERE' then severe = severe + 1
    when kind = 'ERROR' then errors = errors + 1
    when kind = 'WARNING' then warnings = warnings + 1
    otherwise infos = infos + 1
  end
  call lineout logfile, kind':' msg
  return

tagvalue: procedure expose doc
  parse arg tag
  open = '<'tag'>'
  close = '</'tag'>'
  parse var doc . (open) value (close)
  return strip(value)
