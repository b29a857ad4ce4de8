#!/usr/bin/env python3
"""Finds the closed set of files that compile: compiles all candidates, drops the files with errors, repeats.
Run after a build (it reads app/target/classpath.txt and the generated R). With --write-pom it writes the set into
app/pom.xml's includes and testIncludes. Writes $OUT (default target/closure)/{in.txt,out.txt} (out: first error)."""
import os, re, subprocess, sys, collections
ROOT=os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
SRC=ROOT+'/src/main/java'; STUBS=ROOT+'/stubs'; RDIR=ROOT+'/app/target/generated-sources/r'
OUT=os.environ.get('OUT',ROOT+'/target/closure'); os.makedirs(OUT+'/empty', exist_ok=True)
cp=open(ROOT+'/app/target/classpath.txt').read().strip()
lombok=[p for p in cp.split(':') if 'lombok' in p][0]
def files(d):
    r=[]
    for b,_,fs in os.walk(d):
        for f in fs:
            if f.endswith('.java') and not f.endswith('.2.java'): r.append(os.path.join(b,f))
    return r
cand=set(files(SRC))|set(files(STUBS))
fixed=set(files(RDIR))
import shutil
shutil.rmtree(OUT+'/classes', ignore_errors=True); shutil.rmtree(OUT+'/tclasses', ignore_errors=True)
removed={}
rnd=0
while True:
    rnd+=1
    args=open(OUT+'/args.txt','w'); args.write('\n'.join(sorted(cand|fixed))); args.close()
    p=subprocess.run(['javac','-nowarn','-Xmaxerrs','100000','-encoding','UTF-8','-implicit:none','-d',OUT+'/classes','-cp',cp,
        '-processorpath',lombok,'-sourcepath',OUT+'/empty','--release','17','@'+OUT+'/args.txt'],capture_output=True,text=True)
    errs=collections.OrderedDict()
    lines=p.stderr.split('\n')
    for i,l in enumerate(lines):
        m=re.match(r'^(/[^:]+\.java):(\d+): error: (.*)',l)
        if m:
            f=m.group(1)
            if f not in errs:
                sym=[x.strip() for x in lines[i+1:i+5] if x.strip().startswith(('symbol:','location:'))][:1]
                errs[f]=m.group(3)+(' ('+sym[0]+')' if sym else '')
    bad=[f for f in errs if f in cand]
    print('round',rnd,'files',len(cand),'errors in',len(errs),'removable',len(bad),flush=True)
    if not errs: break
    if not bad:
        print(p.stderr[-3000:]); sys.exit(1)
    for f in bad: removed[f]=errs[f]; cand.discard(f)
rel=lambda f: os.path.relpath(f, SRC if f.startswith(SRC) else STUBS)
open(OUT+'/in.txt','w').write('\n'.join(sorted(rel(f) for f in cand if f.startswith(SRC)))+'\n')
open(OUT+'/stubs-in.txt','w').write('\n'.join(sorted(rel(f) for f in cand if f.startswith(STUBS)))+'\n')
open(OUT+'/out.txt','w').write(''.join(f'{rel(f)}\t{e}\n' for f,e in sorted(removed.items())))
print('in',sum(1 for f in cand if f.startswith(SRC)),'out',len(removed))
# tests: those that compile against the closed main set (and each other)
TEST=ROOT+'/src/test/java'
tcp=cp+':'+OUT+'/classes'
tcand=set(files(TEST)); tout={}
while tcand:
    open(OUT+'/targs.txt','w').write('\n'.join(sorted(tcand)))
    p=subprocess.run(['javac','-nowarn','-Xmaxerrs','100000','-encoding','UTF-8','-implicit:none','-d',OUT+'/tclasses','-cp',tcp,
        '-processorpath',lombok,'-sourcepath',OUT+'/empty','--release','17','@'+OUT+'/targs.txt'],capture_output=True,text=True)
    bad={re.match(r'^(/[^:]+\.java):\d+: error: (.*)',l).group(1) for l in p.stderr.split('\n') if re.match(r'^(/[^:]+\.java):\d+: error: ',l)}
    if not bad: break
    for f in bad: tout[f]=1; tcand.discard(f)
print('tests in',len(tcand),'out',len(tout), [os.path.relpath(f,TEST) for f in tout])
if '--write-pom' in sys.argv:
    pom0=open(ROOT+'/app/pom.xml').read()
    tinc=''.join(f'            <testInclude>{os.path.relpath(f,TEST)}</testInclude>\n' for f in sorted(tcand))
    pom0=re.sub(r'(          <testIncludes>\n).*?(          </testIncludes>)', lambda m: m.group(1)+tinc+m.group(2), pom0, flags=re.S)
    open(ROOT+'/app/pom.xml','w').write(pom0)
    pom=open(ROOT+'/app/pom.xml').read()
    inc='            <include>**/R.java</include>\n'+''.join(f'            <include>{rel(f)}</include>\n' for f in sorted(cand, key=rel))
    pom=re.sub(r'(          <includes>\n).*?(          </includes>)', lambda m: m.group(1)+inc+m.group(2), pom, flags=re.S)
    open(ROOT+'/app/pom.xml','w').write(pom)
