// the goal added the banner with the current year above the class
def a = new File(basedir, 'src/main/java/demo/A.java').text
def year = Calendar.getInstance().get(Calendar.YEAR)
assert a.startsWith('/* COPYRIGHT-BANNER-TOP')
assert a.contains(" * (C) Copyright Example Corp ${year}. All rights reserved.")
assert a.endsWith('package demo;\n\nclass A {}\n')
assert new File(basedir, 'build.log').text.contains('Completed CodMojo: Summary [Fix]: 1 files, 1 updated')
