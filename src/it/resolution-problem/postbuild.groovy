def log = new File(basedir, 'build.log').text
assert log.contains('Execution Failed')
assert !log.contains('Fatal Version Mismatch')
